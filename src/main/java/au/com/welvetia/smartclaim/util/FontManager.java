/*
 * Loads every font file in the assets "fonts" folder once, into a process-wide singleton, and
 * hands out typefaces by file name without its extension. The first call to getInstance builds the
 * instance from that caller's context, and later contexts are ignored. Unknown names fall back to
 * the normal default typeface. If listing the assets fails, the map is left empty, so every lookup
 * returns that default.
 */
package au.com.welvetia.smartclaim.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FontManager {

	private static FontManager INSTANCE;

	public static FontManager getInstance(final Context context) {
		if (INSTANCE == null) {
			synchronized (FontManager.class) {
				if (INSTANCE == null) {
					INSTANCE = new FontManager(context);
				}
			}
		}
		return INSTANCE;
	}

	private final Map<String, Typeface> typefaces;
	private final Typeface defaultTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);

	private FontManager(final Context context) {
		final AssetManager assets = context.getAssets();
		Map<String, Typeface> typefaces;
		try {
			final String[] nameList = assets.list("fonts");
			typefaces = new HashMap<String, Typeface>(nameList.length);
			for (final String fontName : nameList) {
				// The regex strips only the last extension, so "Title.Bold.ttf" is keyed as
				// "Title.Bold". When two files share a base name, the one listed later wins.
				typefaces.put(fontName.replaceFirst("[.][^.]+$", ""), Typeface.createFromAsset(assets, "fonts/" + fontName));
			}
		}
		catch (final IOException e) {
			typefaces = Collections.emptyMap();
		}
		this.typefaces = typefaces;
	}

	public Typeface getTypeface(final String name) {
		Typeface typeface = typefaces.get(name);
		if (typeface == null) {
			typeface = defaultTypeface;
		}
		return typeface;
	}
	
	public static Typeface getTypeface(final Context context, final String name) {
		return getInstance(context).getTypeface(name);
	}

}
