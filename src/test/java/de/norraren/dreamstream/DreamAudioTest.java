/*
 * Runs under Robolectric so Build and AudioManager can be faked. DeviceHardwareConfiguration picks
 * an AudioProfile from the faked model name, and DreamAudio is started with that profile. The
 * tests then check which QualityProfile each audio route gets: speaker, earpiece, wired and
 * bluetooth. Because the profile choice depends on Build.MODEL, the model must be set before
 * selectAudioProfile is called.
 */
package de.norraren.dreamstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DreamAudioTest {

    @Test
    public void engineRunsWithTheProfileChosenForTheModel() throws Exception {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        // Clearing the cached profile makes the selection below run afresh for this model, instead
        // of returning a profile chosen earlier in the same process.
        ReflectionHelpers.setStaticField(DeviceHardwareConfiguration.class, "cachedPerformanceProfile", null);
        ShadowBuild.setModel("GT-I9500");
        AudioProfile profile = DeviceHardwareConfiguration.selectAudioProfile();
        assertSame(AudioProfile.FULL_HW_EC_S4, profile);

        Context context = RuntimeEnvironment.getApplication();
        DreamAudio audio = new DreamAudio(context, (AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        DreamAudio.applyAudioProfile(profile);
        // Each engine call returns 0 on success, in the order codec, prepare, then start.
        assertEquals(0, audio.setAudioCodec(8, 8000));
        assertEquals(0, audio.prepare());
        assertEquals(0, audio.start(true, true));
        // No packets have been sent right after start.
        assertEquals(0, audio.getStats().packetsSentTotal);
        DreamAudio.setMicrophoneMute(true);
        assertTrue(DreamAudio.isMicrophoneMute());
        // Stops the engine so it is not left running after the test.
        audio.stop();
    }

    @Test
    public void eachRouteGetsTheConfigOfTheChosenProfile() {
        // S4: speaker and earpiece are scaled copies, wired and bluetooth the shared configs
        AudioProfile s4 = AudioProfile.FULL_HW_EC_S4;
        // The S4 speaker and earpiece configs are scaled to 0.1. The wired and bluetooth routes
        // reuse the shared fallback objects themselves, which assertSame checks by identity.
        assertEquals(0.1f, s4.mConfSpk.scale, 0f);
        assertEquals(0.1f, s4.mConfEar.scale, 0f);
        assertSame(QualityProfile.highFallbackProfile, s4.mConfWired);
        assertEquals(1.0f, s4.mConfWired.scale, 0f);
        assertSame(QualityProfile.emptyFallbackProfile, s4.mConfBlue);

        // an unknown model gets the software echo canceller, its speaker at half scale
        ShadowBuild.setModel("Unlisted Phone");
        AudioProfile fallback = DeviceHardwareConfiguration.selectAudioProfile();
        assertSame(AudioProfile.FULL_SW_EC_SOLICALL, fallback);
        assertEquals(0.5f, fallback.mConfSpk.scale, 0f);
        assertSame(QualityProfile.wideProfile, fallback.mConfEar);

        // a model listed without a profile gets FULL_HW_EC; the prefix ignores case
        ShadowBuild.setModel("lg-p506 thrive");
        assertSame(AudioProfile.FULL_HW_EC, DeviceHardwareConfiguration.selectAudioProfile());

        // S4 mini: only the speaker gets the minimal group size
        ShadowBuild.setModel("GT-I9195");
        AudioProfile mini = DeviceHardwareConfiguration.selectAudioProfile();
        // The speaker gets a group size of 2 while the earpiece keeps 0.
        assertEquals(2, mini.mConfSpk.groupSize);
        assertEquals(0, mini.mConfEar.groupSize);
    }
}
