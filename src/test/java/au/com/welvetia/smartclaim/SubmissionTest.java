/*
 * Submits a filled claim form to a local HTTP server and checks both what the server stored on
 * disk and how the form looks afterwards. startServer must run before completeForm, because it
 * writes the server's URL under "submissionUrl" in the default shared preferences before the
 * activity starts. The server stores into the temporary folder, one subdirectory per claim. The
 * absent-server test stops the server before submitting and expects the form, the photos and that
 * folder to be left unchanged.
 */
package au.com.welvetia.smartclaim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import au.com.welvetia.smartclaim.fragments.ClaimFragment;
import au.com.welvetia.smartclaim.model.ClaimItem;
import au.com.welvetia.smartclaim.model.SubmissionData;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class SubmissionTest extends AppTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;

	/** Starts the claim server's stand-in on a free port and points the app at it. */
	private void startServer() throws Exception {
		// ClaimServer is in the default package, which can't be imported from a named package, so
		// it is loaded by name. Port 0 lets the system choose a free port, and getAddress then
		// reports the one actually bound.
		server = (HttpServer) Class.forName("ClaimServer").getMethod("start", int.class, File.class).invoke(null, 0,
				folder.getRoot());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("submissionUrl", "http://localhost:" + server.getAddress().getPort() + "/claims").commit();
	}

	@After
	public void stopServer() {
		// Null when the server was never started or a test already stopped it.
		if (server != null) {
			server.stop(0);
		}
	}

	/** A complete form with two paid claims, bank details and two photos. */
	private File[] completeForm() throws Exception {
		// Written into the images directory before start, so the form lists both photos.
		File[] photos = { jpeg(imagesDirectory(), "1.jpg", 20, 10), jpeg(imagesDirectory(), "2.jpg", 10, 20) };
		SubmissionData data = new SubmissionData(RuntimeEnvironment.getApplication());
		data.membershipData.setFirstName("Ann");
		data.membershipData.setSurname("Smith");
		data.membershipData.setMemberNumber("4242");
		data.membershipData.setMemberEmail("ann@example.com");
		for (String patient : new String[] { "Ann", "Bob" }) {
			ClaimItem item = new ClaimItem();
			item.setFirstName(patient);
			item.setProviderSurname("Dr No");
			item.setPaid(true);
			data.addClaimItem(item);
		}
		data.optionalInformation.setAccountName("A Smith");
		data.optionalInformation.setBSB("123456");
		data.optionalInformation.setAccountNumber("987654");
		data.save(RuntimeEnvironment.getApplication());
		start();
		return photos;
	}

	private void submit() throws Exception {
		click(R.id.submit);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Waits for the submission to finish and the claim form to be shown again.
		await(() -> shown() instanceof ClaimFragment);
		assertTrue(shown() instanceof ClaimFragment);
		assertEquals("Claim", title());
	}

	@Test
	public void aCompleteClaimIsSentWithItsPhotos() throws Exception {
		startServer();
		completeForm();
		List<File> photos = data().getImages(null);
		// Read before submitting, because a successful submission empties the images directory.
		byte[][] sent = { Files.readAllBytes(photos.get(0).toPath()), Files.readAllBytes(photos.get(1).toPath()) };
		submit();

		File[] claims = folder.getRoot().listFiles();
		assertEquals(1, claims.length);
		String json = new String(Files.readAllBytes(new File(claims[0], "claim.json").toPath()), StandardCharsets.UTF_8);
		assertTrue(json.contains("\"MemberNumber\":\"4242\""));
		assertTrue(json.contains("\"FirstName\":\"Bob\""));
		// The provider appears at least twice, once for each claim item.
		assertTrue(json.indexOf("\"ProviderSurname\":\"Dr No\"") != json.lastIndexOf("\"ProviderSurname\":\"Dr No\""));
		for (int i = 0; i < 2; i++) {
			// The server numbers images in the order they arrive, so image-1 must match the first
			// listed photo.
			assertArrayEquals(sent[i], Files.readAllBytes(new File(claims[0], "image-" + (i + 1) + ".jpg").toPath()));
		}
		assertEquals(string(R.string.submission_done, claims[0].getName()), toast());

		assertEquals("Ann Smith", data().membershipData.getFullName());
		List<ClaimItem> items = data().getClaimItems();
		assertEquals(1, items.size());
		assertNull(items.get(0).getFirstName());
		assertTrue(data().getImages(null).isEmpty());
		// Only the .nomedia file is left in the images directory.
		assertEquals(Arrays.asList(".nomedia"), Arrays.asList(imagesDirectory().list()));
	}

	@Test
	public void anAbsentServerLeavesTheFormAsItWas() throws Exception {
		startServer();
		// Stopping the server at once leaves its port closed, so the app's request fails.
		server.stop(0);
		server = null;
		File[] photos = completeForm();
		submit();

		assertEquals(string(R.string.submission_failed), toast());
		assertEquals(2, data().getClaimItems().size());
		assertEquals("Bob", text(claim(1), R.id.claim_first_name));
		assertEquals(2, data().getImages(null).size());
		assertTrue(photos[0].exists() && photos[1].exists());
		assertEquals(0, folder.getRoot().list().length);
	}
}
