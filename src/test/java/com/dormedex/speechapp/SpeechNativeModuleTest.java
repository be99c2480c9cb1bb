package com.dormedex.speechapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeechNativeModuleTest {
    private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    private final SpeechNativeModule module = new SpeechNativeModule(context);
    private final File profile = new File(context.getFilesDir(), "voice_id_profile.dat");
    private final List<Object> versions = new ArrayList<>();

    @Test
    public void rebuildsTheProfileFromTrainingAudioWhenTheVersionDiffers() throws IOException {
        Voice.write(new File(context.getFilesDir(), "training_audio_v1.raw"), Voice.speech(3, 3, 120));
        module.checkTalkSpeedVersion(TalkSpeed.getVersion(), args -> versions.add(args[0]));
        assertFalse(profile.exists());

        module.checkTalkSpeedVersion(TalkSpeed.getVersion() + 1, args -> versions.add(args[0]));
        assertEquals(List.of(TalkSpeed.getVersion()), versions);
        assertEquals(8 * 4, profile.length());
    }

    @Test
    public void keepsTheProfileWithoutTrainingAudio() throws IOException {
        byte[] old = {1, 2, 3, 4};
        Files.write(profile.toPath(), old);
        module.checkTalkSpeedVersion(0, args -> versions.add(args[0]));
        assertEquals(List.of(TalkSpeed.getVersion()), versions);
        assertArrayEquals(old, Files.readAllBytes(profile.toPath()));
    }
}
