/*
 * Checks the audio helpers. SerenadeContext hands out the application context and its audio
 * manager once a context has been set. SerenadeDeviceUtil picks a headset input, reports a headset
 * state, tells whether any output besides the built-in speaker exists, and describes a device as
 * text. Devices are built from test audio ports with internal type codes, and lists of them are
 * given to the shadow audio manager.
 */
package com.garnevo.serenade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPort;

import com.garnevo.durian.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SerenadeTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The activity's audio manager; its shadow holds the device lists that the helpers read.
     */
    private final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

    /**
     * A device as the host's audio system describes it, its role (input or output) told by its
     * internal type.
     */
    private static AudioDeviceInfo device(int internalType) {
        // Wraps a test port named Headset, a name that shows up in describe's output.
        return new AudioDeviceInfo(AudioDevicePort.createForTesting(internalType, "Headset", ""));
    }

    private static AudioDeviceInfo output(int type) {
        // Inputs and outputs use different internal codes for the same public type, so outputs
        // convert with the output table and setInputs with the input table.
        return device(AudioDeviceInfo.convertDeviceTypeToInternalDevice(type));
    }

    /**
     * Replaces the audio manager's input list with one device per type, in the order given.
     */
    private void setInputs(int... types) {
        AudioDeviceInfo[] devices = new AudioDeviceInfo[types.length];
        for (int i = 0; i < types.length; i++) {
            devices[i] = device(AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(types[i]));
        }
        shadowOf(audioManager).setInputDevices(Arrays.asList(devices));
    }

    @Test
    public void handsTheAudioCodeItsContext() {
        // Before setContext no audio manager can be handed out, so the call throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, SerenadeContext::getAudioManager);

        SerenadeContext.setContext(activity);

        // Holds the application context, not the activity passed in.
        assertSame(activity.getApplicationContext(), SerenadeContext.getContext());
        assertSame(activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE), SerenadeContext.getAudioManager());
    }

    @Test
    public void choosesBluetoothOverAWiredHeadset() {
        setInputs(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_BUILTIN_MIC);
        // Bluetooth SCO is picked even though a wired headset is also present.
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, SerenadeDeviceUtil.chooseInputDevice(audioManager).getType());

        setInputs(AudioDeviceInfo.TYPE_BUILTIN_MIC);
        // With only a built-in mic, no device is picked and the state is 0.
        assertNull(SerenadeDeviceUtil.chooseInputDevice(audioManager));
        assertEquals(0, SerenadeDeviceUtil.getInputHeadsetState(audioManager));
    }

    @Test
    public void headsetStateFollowsTheFirstMatchInListOrder() {
        setInputs(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        // The same two kinds of headset listed in the other order give a different state, so the
        // first matching device in the list decides.
        assertEquals(2, SerenadeDeviceUtil.getInputHeadsetState(audioManager));

        setInputs(AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADSET);
        assertEquals(1, SerenadeDeviceUtil.getInputHeadsetState(audioManager));
    }

    @Test
    public void countsOutputDevicesOtherThanTheBuiltInSpeaker() {
        shadowOf(audioManager).setOutputDevices(Arrays.asList(output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
        // The built-in speaker alone does not count as an output device.
        assertFalse(SerenadeDeviceUtil.hasOutputDevice(audioManager));

        shadowOf(audioManager).setOutputDevices(Arrays.asList(
                output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)));
        assertTrue(SerenadeDeviceUtil.hasOutputDevice(audioManager));
    }

    @Test
    public void describesADevice() {
        AudioDeviceInfo headset = device(AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(AudioDeviceInfo.TYPE_USB_HEADSET));
        // Sets the port's private formats, channel masks and sample rates by reflection, so
        // describe prints known values.
        AudioPort port = ReflectionHelpers.getField(headset, "mPort");
        ReflectionHelpers.setField(AudioPort.class, port, "mFormats", new int[] {AudioFormat.ENCODING_PCM_16BIT});
        ReflectionHelpers.setField(AudioPort.class, port, "mChannelMasks", new int[] {AudioFormat.CHANNEL_IN_MONO});
        ReflectionHelpers.setField(AudioPort.class, port, "mChannelIndexMasks", new int[0]);
        ReflectionHelpers.setField(AudioPort.class, port, "mSamplingRates", new int[] {44100, 48000});

        // describe joins the id, the port's name with the type's label, the encoding constant
        // (ENCODING_PCM_16BIT is 2), the channels and the comma-separated sample rates.
        assertEquals("AudioDevice{id: '0', name: 'Headset(USB_HEADSET)', encoding: '2', channels:'1', samplerate:'44100,48000'}",
                SerenadeDeviceUtil.describe(headset));
        assertEquals("AudioDevice{null}", SerenadeDeviceUtil.describe(null));
        // A USB headset counts as a headset, while a Bluetooth A2DP output does not.
        assertFalse(SerenadeDeviceUtil.isNotHeadset(headset));
        assertTrue(SerenadeDeviceUtil.isNotHeadset(output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)));
    }
}
