/*
 * Sends the claim from onCreate, which runs once because the instance is retained. The server
 * address comes from a setting, and the form's images are listed before a background task starts.
 * That task posts the form's JSON and then each image. A reference means a success toast and
 * doneSubmission, which clears the form. A null means a failure toast and goHome, which keeps the
 * form. onAttach and onDetach swap the callbacks between the activity and
 * FragmentCallbacks.NOTHING, so the result never reaches an activity that has gone.
 */
package au.com.welvetia.smartclaim.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import au.com.welvetia.smartclaim.FastTrackActivity;
import au.com.welvetia.smartclaim.R;
import au.com.welvetia.smartclaim.interfaces.FragmentCallbacks;
import au.com.welvetia.smartclaim.interfaces.HasTitle;
import au.com.welvetia.smartclaim.model.SubmissionData;
import au.com.welvetia.smartclaim.util.L;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Sends the form and its photos to the claim server, then hands back to the form: cleared when the
 * claim was sent, kept as it was when it was not.
 */
public class SubmissionFragment extends SherlockFragment implements HasTitle {

	/**
	 * Holds NOTHING while detached, so a task that ends while no activity is attached goes there
	 * and not to a gone activity.
	 */
	private FragmentCallbacks callbacks = FragmentCallbacks.NOTHING;
	private SubmissionData data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept across a rotation, so the claim is sent only once.
		setRetainInstance(true);

		// onAttach has already run and set data from a FastTrackActivity. With any other activity
		// data stays null and no task starts.
		if (data != null) {
			// The application context outlives the activity, so the task can still show its toasts
			// after a rotation.
			Context context = getActivity().getApplicationContext();
			// The server is a setting; the string resource is the default.
			String url = PreferenceManager.getDefaultSharedPreferences(context).getString("submissionUrl",
					context.getString(R.string.submission_url));
			List<File> images = data.getImages(context);
			// The form is turned into JSON here on the main thread before the task starts, and the
			// images are passed as the varargs.
			new SendClaim(context, url, data.getSubmissionData()).execute(images.toArray(new File[images.size()]));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_submission, container, false);
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.title_submission);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof FragmentCallbacks) {
			callbacks = (FragmentCallbacks) activity;
		}
		if (activity instanceof FastTrackActivity) {
			data = ((FastTrackActivity) activity).getSubmissionData();
		}
	}

	@Override
	public void onDetach() {
		callbacks = FragmentCallbacks.NOTHING;
		super.onDetach();
	}

	/**
	 * Posts the claim's JSON, which answers 201 with the claim's reference, then each image to
	 * <url>/<reference>/images. Gives the reference, or null when anything failed.
	 */
	private class SendClaim extends AsyncTask<File, Void, String> {
		private final Context context;
		private final String url;
		private final String json;

		SendClaim(Context context, String url, String json) {
			this.context = context;
			this.url = url;
			this.json = json;
		}

		@Override
		protected String doInBackground(File... images) {
			try {
				// The trimmed text of the first answer is the reference and goes into each image's
				// address. Example: reference 123 posts the images to url/123/images.
				String reference = post(url, "application/json; charset=UTF-8",
						new ByteArrayInputStream(json.getBytes("UTF-8"))).trim();
				// Images are sent one after another. The first failure throws, skips the rest and
				// makes the task give null, even though the claim itself was already created.
				for (File image : images) {
					post(url + "/" + reference + "/images", "image/jpeg", new FileInputStream(image));
				}
				return reference;
			} catch (IOException e) {
				Log.e(L.LOGTAG, "Unable to submit the claim", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(String reference) {
			if (reference != null) {
				Toast.makeText(context, context.getString(R.string.submission_done, reference), Toast.LENGTH_LONG).show();
				callbacks.doneSubmission();
			} else {
				Toast.makeText(context, R.string.submission_failed, Toast.LENGTH_LONG).show();
				callbacks.goHome();
			}
		}
	}

	/**
	 * Sends the body, which is closed, and gives the answer's text. Any status but 201 Created
	 * fails.
	 */
	private static String post(String url, String contentType, InputStream body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// setDoOutput has to be called before getOutputStream, which is where the body is
			// written.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", contentType);
			OutputStream out = connection.getOutputStream();
			copy(body, out);
			out.close();

			int status = connection.getResponseCode();
			// Any status but 201, including other 2xx codes, throws before the answer is read.
			if (status != HttpURLConnection.HTTP_CREATED) {
				throw new IOException("The server answered " + status);
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			copy(connection.getInputStream(), answer);
			return answer.toString("UTF-8");
		} finally {
			// Runs on success and on failure alike, so each image's file stream is closed.
			body.close();
			connection.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		int count;
		// Ends when read gives -1 at the end of the stream. With a 1024-byte buffer, read does not
		// give 0 before that.
		while ((count = in.read(buf)) > 0) {
			out.write(buf, 0, count);
		}
	}
}
