/*
 * Static helpers that sort AudioManager devices by type into three groups. Bluetooth headsets are
 * SCO or BLE headset, wired headsets are wired or USB headset, and the rest are speaker-like
 * outputs. With these groups the helpers pick a preferred input, report which kind of headset is
 * present, test for a usable output and build log strings from device details.
 */
package com.garnevo.serenade;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import androidx.annotation.Keep;

public class SerenadeDeviceUtil {
    /**
     * Keeps the last Bluetooth source and the last wired source seen, and returns the Bluetooth
     * one if there is one. It returns null when neither exists, so a built-in microphone is never
     * returned.
     */
    public static AudioDeviceInfo chooseInputDevice(AudioManager audioManager) {
        Log.d("SerenadeDeviceUtil", "chooseDevice");
        AudioDeviceInfo workDevice = null;
        AudioDeviceInfo bluetoothDevice = null;
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (AudioDeviceInfo device : devices) {
            if (device.isSource()) {
                if (isBluetoothDevice(device)) {
                    bluetoothDevice = device;
                } else if (isWiredHeadset(device)) {
                    workDevice = device;
                }
            }
        }

        // bluetooth headsetが有効な時は優先される
        if (bluetoothDevice != null) {
            workDevice = bluetoothDevice;
        }

        return workDevice;
    }

    /**
     * 現在の入力デバイスの確認
     * @return 1: bluetooth, 2: 有線ヘッドセット, 0: なし
     */
    public static int getInputHeadsetState(AudioManager audioManager) {
        Log.d("SerenadeDeviceUtil", "getInputHeadsetState");
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        // The first matching device in list order decides. Unlike chooseInputDevice, a wired
        // headset listed before a Bluetooth one gives 2.
        for (AudioDeviceInfo device : devices) {
            if (device.isSource()) {
                if (isBluetoothDevice(device)) {
                    return 1;

                } else if (isWiredHeadset(device)) {
                    return 2;

                }
            }
        }
        return 0;
    }

    /**
     * Empty capability arrays print as '' because joinInts returns an empty string for them; a
     * null device is accepted.
     */
    public static String describe(AudioDeviceInfo device) {
        if (device != null) {
            return "AudioDevice{" +
                "id: \'" + device.getId() + "\'" +
                ", name: \'" + device.getProductName() + "(" + getDeviceTypeName(device.getType()) + ")" + "\'" + 
                ", encoding: \'" + joinInts(device.getEncodings()) + "\'" +
                ", channels:\'" + joinInts(device.getChannelCounts()) + "\'" + 
                ", samplerate:\'" + joinInts(device.getSampleRates()) + "\'" +
            "}";
        } else {
            return "AudioDevice{null}";
        }
    }

    /**
     * Values not listed come back as their decimal number, so every type gets a non-empty name.
     */
    public static String getDeviceTypeName(int deviceType) {
        switch (deviceType) {
            case AudioDeviceInfo.TYPE_UNKNOWN: return "UNKNOWN";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "BUILTIN_SPEAKER";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "WIRED_HEADSET";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "WIRED_HEADPHONES";
            case AudioDeviceInfo.TYPE_LINE_ANALOG: return "LINE_ANALOG";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL: return "LINE_DIGITAL";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "BLUETOOTH_SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "BLUETOOTH_A2DP";
            case AudioDeviceInfo.TYPE_HDMI: return "HDMI";
            case AudioDeviceInfo.TYPE_HDMI_ARC: return "HDMI_ARC";
            case AudioDeviceInfo.TYPE_USB_DEVICE: return "USB_DEVICE";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY: return "USB_ACCESSORY";
            case AudioDeviceInfo.TYPE_DOCK: return "DOCK";
            case AudioDeviceInfo.TYPE_FM: return "FM";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "BUILTIN_MIC";
            case AudioDeviceInfo.TYPE_FM_TUNER: return "FM_TUNER";
            case AudioDeviceInfo.TYPE_TV_TUNER: return "TV_TUNER";
            case AudioDeviceInfo.TYPE_TELEPHONY: return "TELEPHONY";
            case AudioDeviceInfo.TYPE_AUX_LINE: return "AUX_LINE";
            case AudioDeviceInfo.TYPE_IP: return "IP";
            case AudioDeviceInfo.TYPE_BUS: return "BUS";
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "USB_HEADSET";
            case AudioDeviceInfo.TYPE_HEARING_AID: return "HEARING_AID";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE: return "BUILTIN_SPEAKER_SAFE";
            case AudioDeviceInfo.TYPE_REMOTE_SUBMIX: return "REMOTE_SUBMIX";
            case AudioDeviceInfo.TYPE_BLE_HEADSET: return "BLE_HEADSET";
            case AudioDeviceInfo.TYPE_BLE_SPEAKER: return "BLE_SPEAKER";
            case AudioDeviceInfo.TYPE_HDMI_EARC: return "HDMI_EARC";
            default: return String.valueOf(deviceType);
        }
    }

    /**
     * True when any output sink is a headset or speaker-like device. The built-in speaker and
     * earpiece are in neither list, so a phone with only its own speaker gives false.
     */
    public static boolean hasOutputDevice(AudioManager audioManager) {
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : devices) {
            if (device.isSink()) {
                if (isBluetoothDevice(device)) {
                    return true;
                } else if (isWiredHeadset(device)) {
                    return true;
                } else if (isSpeakerDevice(device)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Covers only headset-profile Bluetooth; A2DP is counted as speaker-like in isSpeakerDevice
     * instead.
     */
    public static boolean isBluetoothDevice(AudioDeviceInfo device) {
        return device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            || device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
            ;
    }

    /**
     * スピーカとして使えるデバイス
     */
    public static boolean isSpeakerDevice(AudioDeviceInfo device) {
        // The built-in speaker is not in this list, and neither are the HDMI types.
        return device.getType() == AudioDeviceInfo.TYPE_AUX_LINE
            || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
            || device.getType() == AudioDeviceInfo.TYPE_LINE_ANALOG
            || device.getType() == AudioDeviceInfo.TYPE_LINE_DIGITAL
            || device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE
            || device.getType() == AudioDeviceInfo.TYPE_USB_ACCESSORY
            || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            || device.getType() == AudioDeviceInfo.TYPE_BLE_SPEAKER
            ;
    }

    /**
     * ヘッドセット以外のデバイス
     */
    public static @Keep boolean isNotHeadset(AudioDeviceInfo device) {
        // A2DP and built-in devices count as not a headset, because only the Bluetooth and wired
        // headset types are excluded.
        return !isBluetoothDevice(device) && !isWiredHeadset(device);
    }

    /**
     * USB headsets count as wired here, while plain USB devices fall under isSpeakerDevice.
     */
    public static boolean isWiredHeadset(AudioDeviceInfo device) {
        return device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
            || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET;
    }

    /**
     * Joins with commas and no spaces: {44100, 48000} gives "44100,48000", and an empty array
     * gives "".
     */
    public static String joinInts(int[] array) {
        String result = "";
        for (int i = 0; i < array.length; i++) {
            if (i != 0) {
                result += ",";
            }
            result += array[i];
        }
        return result;
    }

    /**
     * Takes a channel count such as one from getChannelCounts; only 1 counts as mono.
     */
    public static boolean isMonoChannel(int channelCount) {
        return channelCount == 1;
    }

    /**
     * True only for 0; negative counts give false.
     */
    public static boolean isZeroCount(int channelCount) {
        return channelCount == 0;
    }
}
