/*
 * Runs MainActivity under Robolectric through AppHarness and checks each app-channel method by its
 * effects: started intents, window flags, replies and callbacks sent back to Dart. Third-party
 * intents are made resolvable by registering fake ResolveInfo entries with the shadow package
 * manager before the call. The crypto tests rebuild the other end with the JDK: they verify
 * signatures against, and encrypt to, the public keys the activity publishes. The exit test
 * installs a SecurityManager so the process exit is caught instead of stopping the JVM.
 */
package com.example.peekpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException, a
     * non-string key throws ClassCastException, and a repeated key keeps the later value.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Makes the application's package manager resolve this action with the DEFAULT category to a
     * dummy activity, so a call that starts such an intent finds a handler.
     */
    private static void registerHandler(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.other";
        info.activityInfo.name = "com.other.Handler";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT), info);
    }

    @Test
    public void restartBackExitAndTheFinishGuard() {
        AppHarness app = new AppHarness();
        // The activity refuses finish() unless it is exiting, so it stays alive here.
        app.activity.finish();
        assertFalse("finish() outside exit is refused", app.activity.isFinishing());

        // "back" does not finish the activity; it starts the home screen instead.
        assertTrue(app.call("back", null).done);
        Intent home = shadowOf(app.activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // With a 50 ms delay the restart has not happened yet. Idling 60 ms passes the delay, so
        // the activity then finishes and relaunches MainActivity.
        assertEquals(true, app.call("restartApp", args("delay", 50)).value);
        assertFalse(app.activity.isFinishing());
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(app.activity.isFinishing());
        Intent restart = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        AppHarness exiting = new AppHarness();
        // A running proxy gives the exit path something to stop, checked by the port being 0
        // afterwards.
        ProxyState.INSTANCE.start(new com.github.catvod.crawler.Spider() { });
        assertEquals(true, exiting.call("exit", null).value);
        assertTrue(exiting.activity.isFinishing());
        // The previous manager is restored in finally, so a failing destroy can never leave the
        // trap installed for later tests.
        SecurityManager previous = System.getSecurityManager();
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            // Destroying the exiting activity is what reaches the process exit; the trap turns
            // that exit into the SecurityException caught below.
            exiting.controller.destroy();
        } catch (SecurityException expected) {
            // exitProcess(0) was reached and trapped
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue("the process was to end", trap.exitCalled);
        assertEquals("the proxy was stopped", 0, ProxyState.INSTANCE.getPort());
        // Exit also stops the audio service, the next stopped service on the application.
        Intent stopped = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals("com.ryanheise.audioservice.AudioService", stopped.getComponent().getClassName());
    }

    /**
     * Lets every check pass except exit, which it records and refuses, so the test JVM keeps
     * running.
     */
    static final class ExitTrap extends SecurityManager {
        volatile boolean exitCalled;

        /**
         * Empty on purpose: without it other permission checks could throw, including setting the
         * previous manager back.
         */
        @Override
        public void checkPermission(java.security.Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // Set before throwing, so the test can see an exit was attempted even though it never
            // completed.
            exitCalled = true;
            throw new SecurityException("exit trapped");
        }
    }

    @Test
    public void pipAndUserLeaveHintReachDart() {
        AppHarness app = new AppHarness();
        // Enabling auto-enter replies at once. The mode change below is then reported on the
        // "floating" channel as onPipChanged with the boolean state.
        assertTrue(app.call("setPipAutoEnterEnabled", args("autoEnable", true)).done);
        app.activity.onPictureInPictureModeChanged(true, new Configuration());
        List<MethodCall> floating = app.dart.invocations("floating");
        assertEquals("onPipChanged", floating.get(0).method);
        assertEquals(true, floating.get(0).arguments);

        // userLeaving fires the user-leave hint, which goes to Dart on the app channel.
        app.controller.userLeaving();
        assertEquals("onUserLeaveHint", app.dart.invocations(AppHarness.APP).get(0).method);
    }

    @Test
    public void immersiveModeSetsWindowFlagsAndSoftInput() {
        AppHarness app = new AppHarness();
        // Window.getAttributes returns the live params object, so later calls show up in this same
        // reference.
        WindowManager.LayoutParams attrs = app.activity.getWindow().getAttributes();
        assertEquals(true, app.call("enterImmersiveMode", null).value);
        // Entering immersive mode blocks the keyboard with FLAG_ALT_FOCUSABLE_IM and sets the
        // input mode to always hidden and no resize.
        assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM) != 0);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING, attrs.softInputMode);

        // Unlocking clears the flag and switches to resize. After lock and then exit, the window
        // ends in the same unlocked state.
        assertEquals(true, app.call("unlockImeInImmersive", null).value);
        assertEquals(0, attrs.flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, attrs.softInputMode);

        assertEquals(true, app.call("lockImeInImmersive", null).value);
        assertEquals(true, app.call("exitImmersiveMode", null).value);
        assertEquals(0, attrs.flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, attrs.softInputMode);
    }

    @Test
    public void openDirectory() {
        AppHarness app = new AppHarness();
        // A blank path gives false without trying anything.
        assertEquals(false, app.call("openDirectory", args("path", " ")).value);
        String inside = app.activity.getFilesDir() + "/docs";
        // A path inside the app's files maps to a content URI, but with no registered viewer the
        // call still gives false.
        assertEquals("no app opens directories", false, app.call("openDirectory", args("path", inside)).value);

        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.files";
        info.activityInfo.name = "com.files.Browse";
        // The viewer is registered for the exact content URI and directory MIME type the activity
        // builds for files/docs.
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(android.net.Uri.parse("content://com.example.peekpro.provider/files/docs"),
                "vnd.android.document/directory");
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(view, info);
        assertEquals(true, app.call("openDirectory", args("path", inside)).value);
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        // The activity starts a chooser, and the real VIEW intent with the content URI sits in its
        // EXTRA_INTENT.
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("content://com.example.peekpro.provider/files/docs", target.getData().toString());

        // A path outside the app's files fails with an error code instead of a false value.
        assertEquals("OPEN_DIRECTORY_ERROR", app.call("openDirectory", args("path", "/proc/peekpro-outside")).errorCode);
    }

    @Test
    public void musicSettingsAndThirdPartyIntents() {
        AppHarness app = new AppHarness();
        // Without a handler for the search action, "music" gives false.
        assertEquals(false, app.call("music", args("title", "Song")).value);
        registerHandler("android.media.action.MEDIA_PLAY_FROM_SEARCH");
        // Once a handler exists, the title and artist travel as extras on the started intent.
        assertEquals(true, app.call("music", args("title", "Song", "artist", "Band")).value);
        Intent played = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("android.media.action.MEDIA_PLAY_FROM_SEARCH", played.getAction());
        assertEquals("Band", played.getStringExtra(android.provider.MediaStore.EXTRA_MEDIA_ARTIST));

        // linkVerifySettings opens the system open-by-default settings for the app.
        assertTrue(app.call("linkVerifySettings", null).done);
        assertEquals(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());

        assertTrue(app.call("biliSendCommAntifraud", args("oid", 7, "comment_text", "hi")).done);
        Intent bili = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(new ComponentName("icu.freedomIntrovert.biliSendCommAntifraud",
                "icu.freedomIntrovert.biliSendCommAntifraud.ByXposedLaunchedActivity"), bili.getComponent());
        // The integer oid 7 arrives as a long extra, and the comment text as a string extra, on an
        // explicit component.
        assertEquals(7L, bili.getLongExtra("oid", 0));
        assertEquals("hi", bili.getStringExtra("comment_text"));
    }

    /**
     * Decodes a Base64 X.509 public key and checks a SHA256withRSA signature over the payload's
     * UTF-8 bytes.
     */
    private static boolean verifies(String publicKey, String payload, String signature) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(signature));
    }

    @Test
    public void bindingSignaturesVerifyWithThePublishedKeys() throws Exception {
        AppHarness app = new AppHarness();
        String source = (String) app.call("signSourceConfigBinding", args("payload", "cfg")).value;
        String sourceKey = (String) app.call("getSourceConfigBindingPublicKey", null).value;
        assertTrue(verifies(sourceKey, "cfg", source));
        // A blank payload is not signed; the reply is an empty string.
        assertEquals("", app.call("signSourceConfigBinding", args("payload", " ")).value);

        String activationKey = (String) app.call("getActivationBindingPublicKey", null).value;
        String activation = (String) app.call("signActivationBinding", args("payload", "device")).value;
        assertTrue(verifies(activationKey, "device", activation));
        // Each binding signs with its own key, so a signature from one does not verify under the
        // other's published key.
        assertFalse("the two bindings use different keys", activationKey.equals(sourceKey));
        // An empty payload also yields an empty string.
        assertEquals("", app.call("signActivationBinding", args("payload", "")).value);
    }

    @Test
    public void opaqueEnvelopeDecryptsOnlyWithItsBinding() throws Exception {
        AppHarness app = new AppHarness();
        String published = (String) app.call("getResponseEnvelopePublicKey", null).value;
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(published)));
        // A 32-byte AES-256 key and a 12-byte GCM nonce, as the activity's decryptor is expected
        // to read them.
        byte[] aesKey = new byte[32];
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(aesKey);
        new SecureRandom().nextBytes(nonce);
        // The AES key is wrapped with RSA-OAEP using SHA-1 for both the digest and MGF1, matching
        // the padding the activity unwraps with.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key,
                new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, nonce));
        // The request binding is the GCM additional data, so decryption succeeds only when the
        // same binding is supplied.
        aes.updateAAD("req-1".getBytes(StandardCharsets.UTF_8));
        byte[] sealed = aes.doFinal("secret".getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getEncoder();
        // The JDK appends the 16-byte GCM tag to the ciphertext, so the sealed bytes are split
        // into "cipherText" and "tag".
        Map<String, Object> envelope = args("nonce", b64.encodeToString(nonce),
                "wrappedKey", b64.encodeToString(rsa.doFinal(aesKey)),
                "cipherText", b64.encodeToString(Arrays.copyOf(sealed, sealed.length - 16)),
                "tag", b64.encodeToString(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)),
                "requestBinding", "req-1");
        assertEquals("secret", app.call("decryptOpaqueEnvelope", envelope).value);

        // A different binding fails tag verification and gives an empty string; an empty tag fails
        // the same way.
        envelope.put("requestBinding", "req-2");
        assertEquals("", app.call("decryptOpaqueEnvelope", envelope).value);
        envelope.put("requestBinding", "req-1");
        envelope.put("tag", "");
        assertEquals("", app.call("decryptOpaqueEnvelope", envelope).value);
    }

    @Test
    public void stableMachineIdHashesTheFirstUsableSource() throws Exception {
        AppHarness app = new AppHarness();
        Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "ab-12:cd-34-ef");
        // Worked example: "ab-12:cd-34-ef" with separators removed and letters upper-cased is
        // "AB12CD34EF". Prefixed with "aid:", it is hashed with SHA-256 and written as lowercase
        // hex, two digits per byte.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("aid:AB12CD34EF".getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), app.call("getStableMachineId", null).value);

        Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774D56D682E549C");
        // With this ID value set and no other source available in the test, the id is an empty
        // string.
        assertEquals("no other source here", "", app.call("getStableMachineId", null).value);
    }

    @Test
    public void imageBytesBecomePng() {
        AppHarness app = new AppHarness();
        // A 4 by 3 red bitmap saved as JPEG gives real image bytes to convert.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] png = (byte[]) app.call("convertImageToPng", args("bytes", jpeg.toByteArray())).value;
        assertNotNull(png);
        // The result starts with the PNG signature bytes 0x89, 'P', 'N', 'G'.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));

        // Empty input completes the call with a null value rather than an error, and undecodable
        // bytes give null too.
        DartExecutor.Reply empty = app.call("convertImageToPng", args("bytes", new byte[0]));
        assertTrue(empty.done);
        assertNull(empty.value);
        assertNull(app.call("convertImageToPng", args("bytes", "not an image".getBytes())).value);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // A method the activity does not handle completes as not implemented.
        assertTrue(new AppHarness().call("noSuchMethod", null).notImplemented);
    }
}
