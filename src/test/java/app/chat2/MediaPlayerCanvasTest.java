/*
 * Tests the media canvas in the running MIDlet, which first shows it as the start screen, with an
 * Init command leading to the main menu. Files are handed to playByExtension as a name and bytes.
 * Images are painted onto a test Image and sampled at corner and centre, audio gets Stop and Back
 * commands, and unplayable or unknown types end in alerts. Key and pointer handling is checked by
 * reflecting a proxy into the private player field and the public control fields, then recording
 * the calls it receives.
 */
package app.chat2;

import static org.junit.Assert.*;
import static view.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Test;

import view.Imoka;

public class MediaPlayerCanvasTest {
    private Imoka imoka;
    private MediaPlayerCanvas canvas;

    @Before
    public void started() throws Exception {
        imoka = restart();
        canvas = imoka.mediaPlayer;
        // Init on the start screen leads to the main menu, so every test starts there.
        press(canvas, "Init");
        awaitScreen(imoka.mainMenu);
    }

    @Test
    public void imagesAreDrawnCentredOnEveryPaintAndPlayerKeysNeedAPlayer() throws Exception {
        byte[] photo = Files.readAllBytes(new File(shared, "docs/photo.png").toPath());
        // Only a file name and bytes are given, so the canvas picks an image display from the
        // name's extension.
        canvas.playByExtension(new FieldValue("photo.png", photo));
        awaitScreen(canvas);
        assertEquals("photo.png", canvas.getTitle());
        // Painted here, with the canvas off the display so that its own repaint can't come first.
        imoka.setScreen(imoka.mainMenu);
        awaitScreen(imoka.mainMenu);
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.showImage(photo, "photo.png");
        canvas.paint(screen.getGraphics());
        int[] corner = new int[1], centre = new int[1];
        // The 80 by 60 photo is smaller than the screen, so a centred picture leaves the corner on
        // the white background and covers the centre; the mask drops the alpha byte.
        screen.getRGB(corner, 0, 1, 0, 0, 1, 1);
        screen.getRGB(centre, 0, 1, canvas.getWidth() / 2, canvas.getHeight() / 2, 1, 1);
        assertEquals(0xffffff, corner[0] & 0xffffff);
        assertNotEquals(0xffffff, centre[0] & 0xffffff);
        // Painted again, as after an alert: the picture is drawn again.
        Graphics again = screen.getGraphics();
        // The screen is filled black first, so a white corner afterwards shows that paint clears
        // the background itself each time.
        again.setColor(0);
        again.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.paint(again);
        screen.getRGB(corner, 0, 1, 0, 0, 1, 1);
        assertEquals(0xffffff, corner[0] & 0xffffff);
        // With no player set, these player keys must return without throwing.
        for (int key : new int[] { Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6 })
            canvas.keyPressed(key);
    }

    @Test
    public void audioGetsStopAndBackAndVideoAndUnknownFilesAreRefused() throws Exception {
        // 800 one-byte samples at 8000 per second make a tenth of a second of silent mono WAV.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(new byte[800]), format, 800),
                AudioFileFormat.Type.WAVE, wav);
        canvas.playByExtension(new FieldValue("tune.wav", wav.toByteArray()));
        assertEquals("tune.wav", canvas.getTitle());
        assertNotNull(command(canvas, "Stop"));
        press(canvas, "Stop");
        press(canvas, "Back");
        awaitScreen(imoka.fileBrowser);

        // 100 zero bytes fail to play. The alert joins message and name with no space, and it is
        // dismissed so that the next alert can be awaited.
        canvas.playByExtension(new FieldValue("clip.mpg", new byte[100]));
        fire(awaitAlert("Error trying to play the fileclip.mpg"), Alert.DISMISS_COMMAND);
        // An extension the canvas does not know is refused with a different alert.
        canvas.playByExtension(new FieldValue("notes.txt", "hello".getBytes()));
        awaitAlert("cannot play this file format");
        press(imoka.fileBrowser, "Supported content types");
        awaitAlert("Supported Content-Types");
    }

    @Test
    public void keysAndPointerDriveThePlayer() throws Exception {
        List<String> calls = new ArrayList<>();
        long[] time = { 5000 };
        // The proxy stands for the player and all three controls. It records each call that has
        // arguments as its name and first argument, answers the listed getters with fixed values,
        // and returns zero or null for anything else.
        Object player = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Player.class,
                VolumeControl.class, RateControl.class, FramePositioningControl.class }, (proxy, method, args) -> {
                    String name = method.getName();
                    if (args != null)
                        calls.add(name + " " + args[0]);
                    switch (name) {
                    case "getMediaTime": return time[0];
                    case "getDuration": return 10000L;
                    case "getLevel": return 50;
                    case "getRate": return 100000;
                    case "isMuted": return false;
                    case "getState": return Player.STARTED;
                    }
                    Class<?> type = method.getReturnType();
                    return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                });
        java.lang.reflect.Field field = MediaPlayerCanvas.class.getDeclaredField("player");
        field.setAccessible(true);
        field.set(canvas, player);
        canvas.volumeControl = (VolumeControl) player;
        canvas.rateControl = (RateControl) player;
        canvas.framePositioning = (FramePositioningControl) player;
        canvas.duration = 10000;
        int[] keys = { Canvas.KEY_POUND, Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_NUM3, Canvas.KEY_NUM1,
                Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_NUM5 };
        // With media time 5000, the seeks in the expected list land a second either side, at 6000
        // and 4000.
        for (int key : keys)
            canvas.keyPressed(key);
        // From 9500 a forward seek would pass the duration, and from 500 a back seek would go
        // below zero; the expected list holds them at 10000 and 0.
        time[0] = 9500;
        canvas.keyPressed(Canvas.KEY_NUM3);
        time[0] = 500;
        canvas.keyPressed(Canvas.KEY_NUM1);
        canvas.pointerPressed(8 + 3 + 77, 136);
        // The keys, then the two edge seeks, then the pointer give exactly these calls in this
        // order; calls without arguments, such as the getters, are not recorded.
        assertEquals(java.util.Arrays.asList("setLevel 60", "setLevel 40", "setMute true", "setMediaTime 6000",
                "setMediaTime 4000", "setRate 90000", "setRate 110000", "skip -1", "skip 1", "setMediaTime 0",
                "setMediaTime 10000", "setMediaTime 0", "setMediaTime 5000"), calls);
    }
}
