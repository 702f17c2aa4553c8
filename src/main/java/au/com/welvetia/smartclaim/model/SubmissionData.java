/*
 * Owns the whole claim being prepared: membership details, a capped list of claim items, optional
 * information, a device id, and attached image files. The constructor first runs updateSchema,
 * then loads each part as JSON from the default shared preferences. When parsing fails it falls
 * back to an empty object, and it adopts the files already in the images directory. save writes
 * the parts back, getSubmissionData builds the JSON array for submission, and clear deletes the
 * images and resets the claim before saving. The claim and image lists are guarded by
 * synchronizing on the lists themselves.
 */
package au.com.welvetia.smartclaim.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import au.com.welvetia.smartclaim.fragments.PreviousValueFragment;
import au.com.welvetia.smartclaim.util.L;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class SubmissionData {
	/**
	 * Caps the claim list at seven items.
	 */
	private static final int MAX_CLAIM_ITEMS = 7;

	/**
	 * Marker file kept in the images directory so media scanners skip it; it is never treated as
	 * an image.
	 */
	private static final String NO_MEDIA = ".nomedia";
	/**
	 * Preference key for the stored model version. When it is absent it reads as 0, which triggers
	 * the legacy migration; 1 is the current version.
	 */
	private static final String MODEL_VERSION_KEY = "MODEL_VERSION";

	// Note: If you change the structure of these objects, you MUST increment
	// the model version and add the appropriate #updateSchema code.

	public final MembershipData membershipData;
	private final List<ClaimItem> claimItems;
	public final OptionalInformation optionalInformation;
	private final String deviceId;

	/**
	 * Files in the images directory that belong to this claim; getImages deletes any other file
	 * there.
	 */
	private final List<File> images = new ArrayList<File>();

	private static final Gson gson = new Gson();

	public SubmissionData(Context context) {
		/* Check for upgrade */

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Must run before the reads below, because the migration commits its values into the same
		// default preferences.
		int version = prefs.getInt(MODEL_VERSION_KEY, 0);
		updateSchema(context, version);

		/* Perform initialisation */

		MembershipData membershipData;
		// A missing key falls back to "{}" or "[]", so only malformed JSON reaches each catch
		// block.
		try {
			membershipData = gson.fromJson(prefs.getString("membershipData", "{}"), MembershipData.class);
		} catch (JsonParseException e) {
			membershipData = new MembershipData();
		}
		this.membershipData = membershipData;

		List<ClaimItem> claimItems;
		try {
			claimItems = gson.fromJson(prefs.getString("claimItems", "[]"), new TypeToken<List<ClaimItem>>() {
			}.getType());
		} catch (JsonParseException e) {
			claimItems = new ArrayList<ClaimItem>(MAX_CLAIM_ITEMS);
		}
		this.claimItems = claimItems;

		OptionalInformation optionalInformation;
		try {
			optionalInformation = gson.fromJson(prefs.getString("optionalInformation", "{}"), OptionalInformation.class);
		} catch (JsonParseException e) {
			optionalInformation = new OptionalInformation();
		}
		this.optionalInformation = optionalInformation;

		// A new random UUID is made only when none is stored. It is persisted by the next save,
		// not here.
		String deviceId = prefs.getString("deviceId", null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
		}
		this.deviceId = deviceId;

		File imagesDirectory = getImagesDirectory(context);
		try {
			// If the marker already exists, createNewFile just returns false and nothing happens;
			// only an IOException is logged.
			new File(imagesDirectory, NO_MEDIA).createNewFile();

			File[] files = imagesDirectory.listFiles();
			// Every file except the marker is adopted as an image, so images saved before a
			// restart reappear.
			for (File f : files) {
				if (!NO_MEDIA.equals(f.getName())) {
					images.add(f);
				}
			}
		} catch (IOException e) {
			Log.e(L.LOGTAG, "Unable to modify images directory", e);
		}
	}

	/**
	 * Only version 0 has a migration; version 1 and above return at once.
	 */
	public void updateSchema(Context context, int oldVersion) {
		if (oldVersion >= 1) {
			return;
		}

		if (oldVersion == 0) {
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				// Migrates only when external storage is mounted and a .nomedia marker exists in a
				// fixed legacy cache directory. Otherwise nothing is written here, so the check
				// repeats on each construction until save records version 1.
				File externalCache = new File(Environment.getExternalStorageDirectory() + "/Android/data/au.com.adapptor.fasttrack/cache/");
				File nomedia = new File(externalCache, NO_MEDIA);
				if (nomedia.exists()) {
					SharedPreferences myPrefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

					MembershipData membershipData = new MembershipData();
					membershipData.setFirstName(myPrefs.getString("membershipDataFirstName", null));
					membershipData.setSurname(myPrefs.getString("membershipDataSurname", null));
					membershipData.setMemberNumber(myPrefs.getString("membershipDataMemberNumber", null));
					membershipData.setMemberEmail(myPrefs.getString("membershipDataMemberEmail", null));

					// Copies each legacy name list, indexed from 0 to the stored size minus one,
					// into the previous-value lists.
					for (int i = 0, l = myPrefs.getInt("otherNameArraySize", 0); i < l; ++i) {
						String name = myPrefs.getString("otherNameArray" + i, null);
						PreviousValueFragment.addValue(context, PreviousValueFragment.KEY_PATIENT, name);
					}

					for (int i = 0, l = myPrefs.getInt("providerNameArraySize", 0); i < l; ++i) {
						String name = myPrefs.getString("providerNameArray" + i, null);
						PreviousValueFragment.addValue(context, PreviousValueFragment.KEY_PROVIDER, name);
					}

					// The previous app stored up to four claim items
					List<ClaimItem> claimItems = new ArrayList<ClaimItem>(4);
					// Reads four legacy slots. A slot becomes an item only when it is marked "1"
					// as modified and at least one field has data, and "None Selected" counts as
					// empty.
					for (int i = 0; i < 4; i++) {
						String claimPrefix = "claimArray" + i;
						String modified = myPrefs.getString(claimPrefix + "Modified", null);
						if ("1".equals(modified)) {
							ClaimItem item = new ClaimItem();

							boolean hasAnyData = false;

							String firstName = myPrefs.getString(claimPrefix + "FirstName", null);
							if (firstName != null && !firstName.equals("None Selected")) {
								item.setFirstName(firstName);
								PreviousValueFragment.ensureValue(context, PreviousValueFragment.KEY_PATIENT, firstName);
								hasAnyData = true;
							}

							String providerSurname = myPrefs.getString(claimPrefix + "ProviderSurname", null);
							if (providerSurname != null && !providerSurname.equals("None Selected")) {
								item.setProviderSurname(providerSurname);
								PreviousValueFragment.ensureValue(context, PreviousValueFragment.KEY_PROVIDER, providerSurname);
								hasAnyData = true;
							}

							String paid = myPrefs.getString(claimPrefix + "Paid", null);
							if ("1".equals(paid)) {
								item.setPaid(true);
								hasAnyData = true;
							}

							// Items with no usable field are dropped. Kept items are marked
							// modified because their setters ran, so save will keep them.
							if (hasAnyData) {
								claimItems.add(item);
							}
						}
					}

					// Only membership data and claim items are migrated; optional information
					// keeps loading its default.
					PreferenceManager
							.getDefaultSharedPreferences(context)
							.edit()
							.putInt(MODEL_VERSION_KEY, 1)
							.putString("membershipData", gson.toJson(membershipData))
							.putString("claimItems", gson.toJson(claimItems))
							.commit();

					// Moves every legacy file, marker included, into the current images directory.
					File destination = getImagesDirectory(context);
					for (File f : externalCache.listFiles()) {
						f.renameTo(new File(destination, f.getName()));
					}

					// Removes the legacy directory and then its parent; deleting a directory only
					// succeeds once it is empty.
					File parent = externalCache.getParentFile();
					externalCache.delete();
					parent.delete();

					myPrefs.edit().clear().commit();
				}
			}
		}
	}

	/**
	 * Writes only modified items, so an item that was added but never edited disappears on the
	 * next load. The in-memory list is left unchanged.
	 */
	public void save(Context context) {
		// Prune out any items which have never been modified
		List<ClaimItem> claimItems = new ArrayList<ClaimItem>(this.claimItems.size());
		for (ClaimItem i : this.claimItems) {
			if (i.isModified()) {
				claimItems.add(i);
			}
		}

		// Writes version 1 on every save, so later constructions skip the migration.
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.putInt(MODEL_VERSION_KEY, 1)
				.putString("membershipData", gson.toJson(membershipData))
				.putString("claimItems", gson.toJson(claimItems))
				.putString("optionalInformation", gson.toJson(optionalInformation))
				.putString("deviceId", deviceId)
				.commit();
	}

	/**
	 * Checks the cap and adds under one lock, so concurrent adds cannot push the list past
	 * MAX_CLAIM_ITEMS. Returns false when the list is full.
	 */
	public boolean addClaimItem(ClaimItem item) {
		synchronized (claimItems) {
			if (canAddClaimItem()) {
				claimItems.add(item);
				return true;
			}
			return false;
		}
	}

	public boolean canAddClaimItem() {
		return claimItems.size() < MAX_CLAIM_ITEMS;
	}

	/**
	 * Returns a read-only view backed by the live list, so it reflects later adds and removals.
	 */
	public List<ClaimItem> getClaimItems() {
		return Collections.unmodifiableList(claimItems);
	}

	/**
	 * Returns the position the item held before removal, for example 2 for the third item, or -1
	 * when the item was not in the list.
	 */
	public int removeClaimItem(ClaimItem item) {
		synchronized (claimItems) {
			int index = claimItems.indexOf(item);
			if (!claimItems.remove(item)) {
				index = -1;
			}
			return index;
		}
	}

	/**
	 * Builds a four-element JSON array in a fixed order: membership data, all claim items
	 * including unmodified ones, a map holding DeviceID, then optional information.
	 */
	public String getSubmissionData() {
		Map<String, String> deviceInfo = new HashMap<String, String>(1);
		deviceInfo.put("DeviceID", deviceId);

		return gson.toJson(new Object[] { membershipData, claimItems, deviceInfo, optionalInformation });
	}

	/**
	 * Prefers external storage and falls back to the internal cache when external storage is
	 * missing or not writable. Before Froyo, the app-specific external path is built by hand and
	 * created.
	 */
	public static File getImagesDirectory(Context context) {
		File dir;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			dir = Environment.getExternalStorageDirectory();
			if (dir != null) {
				dir = new File(dir, String.format(Locale.ENGLISH, "Android/data/%s/cache/", context.getPackageName()));
				dir.mkdirs();
			}
		} else {
			dir = context.getExternalCacheDir();
		}
		if (dir == null || !dir.canWrite()) {
			dir = context.getCacheDir();
		}
		return dir;
	}

	/**
	 * Ignores a file that is already listed, so adding the same file twice leaves one entry.
	 */
	public void addImage(File file) {
		synchronized (images) {
			if (!images.contains(file)) {
				images.add(file);
			}
		}
	}

	/**
	 * Drops only the list entry; getImages deletes the file itself on its next call with a
	 * Context.
	 */
	public boolean removeImage(File file) {
		synchronized (images) {
			return images.remove(file);
		}
	}

	/**
	 * With a Context, first deletes every file in the images directory that is neither the marker
	 * nor in the list. A null Context skips that step and just returns the view.
	 */
	public List<File> getImages(Context context) {
		synchronized (images) {
			if (context != null) {
				File imagesDirectory = getImagesDirectory(context);

				// Ensure no zombie images are left over
				File[] files = imagesDirectory.listFiles();
				for (File f : files) {
					if (!NO_MEDIA.equals(f.getName())) {
						if (!images.contains(f)) {
							f.delete();
						}
					}
				}
			}

			return Collections.unmodifiableList(images);
		}
	}

	/**
	 * Deletes the image files through getImages, which also removes stray files, then empties the
	 * lists and optional information and saves. Membership data and the device id are kept.
	 */
	public void clear(Context context) {
		for (File f : getImages(context)) {
			f.delete();
		}
		images.clear();
		claimItems.clear();
		optionalInformation.clear();

		save(context);
	}
}
