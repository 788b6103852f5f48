package app.game;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import unnamed.TDMidlet;

/**
 * Sets MicroEmulator's default device up once, headless, with the record store in memory and the
 * game's MIDlet current.
 */
public class Phone {
    /**
     * Set once per JVM, so the emulator and its in-memory record store are shared by every test
     * class in the run.
     */
    private static boolean ready;

    public static synchronized void setUp() throws Exception {
        if (ready) {
            return;
        }
        // Set before Headless is built, so AWT never asks for a display.
        System.setProperty("java.awt.headless", "true");
        Headless headless = new Headless();
        // Headless holds its Common only in the private field emulator, so reflection is the way
        // to reach it.
        Field field = headless.getClass().getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(headless);
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory"));
        common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // As on the phone, images and sounds load through the running MIDlet's class.
        MIDletBridge.setCurrentMIDlet(new TDMidlet());
        ready = true;
    }

    /** The colour of one pixel of an image, without alpha. */
    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte: 0xFFB57A62 gives 0xB57A62.
        return rgb[0] & 0xFFFFFF;
    }
}
