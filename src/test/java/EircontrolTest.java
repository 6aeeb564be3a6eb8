/*
 * Tests the Eircontrol applet end to end by hosting it in a Frame with an AppletStub that supplies
 * colour parameters, and by listening on loopback ports 2008 for status and 2009 for gain
 * commands. Each test calls start(), accepts the applet's status connection and writes
 * NUL-terminated radioinfo messages with send(). It then checks the result by painting the applet
 * into an offscreen image, by searching its captured standard output, or by reading commands on
 * port 2009. setUp must bind both ports before start(). tearDown stops and destroys the applet and
 * joins its threads before closing the ports, so the next test can bind them again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Plays the applet host's part (a Frame and an AppletStub) and the radio server's (ports 2008, 2009).
public class EircontrolTest {
    private static final Map<String, String> COLORS = Map.of("bgcolor", "#000000", "fontcolor", "#FFFFFF",
            "VolLineColor1", "#0000FF", "VolLineColor2", "#0000FF", "VolColor1", "#FF0000", "VolColor2", "#FF0000");
    /**
     * Collects everything the applet prints; rendered() searches it, and setUp resets it so text
     * from an earlier test cannot match.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private ServerSocket statusPort, cmdPort;
    private Frame frame;
    private Eircontrol applet;

    @Before
    public void setUp() throws IOException {
        // Redirects System.out for each test, so the applet's "test=<title>" lines end up in
        // printed.
        System.setOut(new PrintStream(printed, true));
        printed.reset();
        // Bound before start(), so the applet's first connection attempt finds a listener.
        statusPort = listen(2008);
        cmdPort = listen(2009);
    }

    @After
    public void tearDown() throws Exception {
        if (applet != null) {
            applet.stop();
            applet.destroy();
            // Waits up to 5 s per thread, so a lingering runner, Status or Cmd thread does not
            // hold a connection into the next test.
            for (Thread t : threads()) t.join(5000);
            frame.dispose();
        }
        statusPort.close();
        cmdPort.close();
    }

    private Eircontrol start() throws MalformedURLException {
        URL page = new File(".").toURI().toURL(); // a file: URL has no host, so the applet uses loopback
        applet = new Eircontrol();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return page; }
            public URL getCodeBase() { return page; }
            // Map.get gives null for names not in COLORS, which the "missing" case of the getcolor
            // test relies on.
            public String getParameter(String name) { return COLORS.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) {}
        });
        // Same size as the image strip() paints into, so applet coordinates map one to one onto
        // image pixels.
        applet.setSize(640, 20);
        frame = new Frame();
        frame.add(applet);
        frame.addNotify(); // displayable, so that createImage works
        applet.init();
        applet.start();
        return applet;
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        // Lets the next test rebind 2008 and 2009 at once after tearDown closes them.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        // A 4 s accept timeout makes a test fail with SocketTimeoutException instead of hanging
        // when the applet never connects.
        server.setSoTimeout(4000);
        return server;
    }

    private static void send(Socket status, String title, int gain) throws IOException {
        // The NUL byte ends each message, so several calls can be written back to back on one
        // socket.
        status.getOutputStream().write(("<radioinfo><title value=\"" + title + "\"></title><gain value=\"" + gain
                + "\" min=\"-60\" max=\"0\"></gain></radioinfo>\0").getBytes(StandardCharsets.UTF_8));
    }

    private static String readCommand(InputStream in) throws IOException {
        StringBuilder command = new StringBuilder();
        int b;
        while ((b = in.read()) > 0) command.append((char) b);
        return b < 0 ? null : command.toString();
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 15 ms for up to 10 s and returns false on timeout, so assertTrue fails
        // rather than hanging.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(15)) {
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    private BufferedImage strip() {
        BufferedImage image = new BufferedImage(640, 20, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        applet.paint(g);
        g.dispose();
        return image;
    }

    // Mean x of the button's red pixels, or -1 where the button is not in the strip.
    private double buttonCentre() {
        BufferedImage image = strip();
        double sum = 0;
        int count = 0;
        for (int x = 0; x < 640; x++) {
            for (int y = 0; y < 20; y++) {
                Color c = new Color(image.getRGB(x, y));
                // Only VolColor1/VolColor2 (#FF0000) pass this test: the background is black, the
                // font white and the lines blue. The tests expect the mean near x 509 at gain -30
                // and near 600 at gain 0.
                if (c.getRed() > 128 && c.getGreen() < 64 && c.getBlue() < 128) {
                    sum += x;
                    count++;
                }
            }
        }
        return count == 0 ? -1 : sum / count;
    }

    private boolean titleShown() {
        BufferedImage image = strip();
        // Looks for pure fontcolor white in x 20 to 349, where the title is expected to scroll.
        for (int x = 20; x < 350; x++) {
            for (int y = 0; y < 20; y++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) return true;
            }
        }
        return false;
    }

    private static boolean rendered(String title) {
        // The trailing newline makes a shorter title fail to match a longer one that starts with
        // it.
        return printed.toString().contains("test=" + title + "\n");
    }

    private List<Thread> threads() {
        // The runner plus every live Status or Cmd thread found among all JVM threads.
        List<Thread> threads = new ArrayList<>(List.of(applet.runner));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof Eircontrol.Status || t instanceof Eircontrol.Cmd) threads.add(t);
        }
        return threads;
    }

    @Test
    public void titleScrollsAndLaterTitleTakesTheNextRefill() throws Exception {
        start();
        Socket status = statusPort.accept();
        send(status, "Connecting...", -30);
        send(status, "Hello World", -30);
        assertTrue(waitFor(() -> rendered("Hello World") && titleShown()));

        String station = "Welcome to the 1 Internet Radio"; // "Internet Radio" at index 17
        // Three titles arrive together. Second Title must be printed while the station title is
        // not yet, because a later title waits for the next refill.
        send(status, "", -30);
        send(status, "Second Title", -30);
        send(status, station, -30);
        assertTrue(waitFor(() -> rendered("Second Title")));
        assertFalse(rendered(station));
    }

    @Test
    public void sliderShowsTheGainOnlyOnceConnected() throws Exception {
        // With no listener the applet cannot connect, so the button must stay absent over about
        // 150 ms of repaints.
        statusPort.close();
        start();
        for (int i = 0; i < 10; i++, Thread.sleep(15)) assertEquals(-1, buttonCentre(), 0);

        // Rebinding lets the applet's next reconnect attempt succeed.
        statusPort = listen(2008);
        Socket status = statusPort.accept();
        send(status, "A title long enough to leave an old gain in the applet's read buffer".repeat(2), -30);
        // A gain of -30 in the range -60..0 places the button near x 509.
        assertTrue(waitFor(() -> Math.abs(buttonCentre() - 509) <= 2));
        // Gain 0 is the top of the range, so the button must move to about x 600.
        send(status, "Hello World", 0);
        assertTrue(waitFor(() -> Math.abs(buttonCentre() - 600) <= 2));
    }

    @Test
    public void draggingTheButtonSendsTheGainUntilRelease() throws Exception {
        start();
        Socket status = statusPort.accept();
        send(status, "Hello World", -30);
        assertTrue(waitFor(() -> Math.abs(buttonCentre() - 509) <= 2));

        // Pressing on the button at 509 and dragging to 580 opens the command connection. The
        // expected gain there is -3.
        applet.dispatchEvent(mouse(MouseEvent.MOUSE_PRESSED, 509));
        applet.dispatchEvent(mouse(MouseEvent.MOUSE_DRAGGED, 580));
        Socket cmd = cmdPort.accept();
        cmd.setSoTimeout(2000);
        InputStream in = cmd.getInputStream();
        String expected = "<radiocontrol><cmd value=\"-3\" name=\"gain\"></cmd></radiocontrol>";
        String command = readCommand(in);
        // Skips up to five earlier gain values that were sent before the drag reached 580.
        for (int i = 0; i < 5 && !expected.equals(command); i++) command = readCommand(in); // sent before the drag
        assertEquals(expected, command);
        // A second identical command shows the gain keeps being sent while the button is held.
        assertEquals(expected, readCommand(in));

        cmd.close(); // the server drops the connection while the button is held
        // The applet must reconnect and resend while the button is still held.
        cmd = cmdPort.accept();
        cmd.setSoTimeout(2000);
        in = cmd.getInputStream();
        assertEquals(expected, readCommand(in));

        applet.dispatchEvent(mouse(MouseEvent.MOUSE_RELEASED, 580));
        // After release, up to five leftover commands are tolerated before the stream must end.
        for (int i = 0; i < 5 && command != null; i++) command = readCommand(in);
        assertNull("closed on release", command);

        applet.dispatchEvent(mouse(MouseEvent.MOUSE_PRESSED, 200));
        // Shortens the accept timeout so this negative check fails quickly: a press at x 200 must
        // open no connection.
        cmdPort.setSoTimeout(1000);
        try {
            cmdPort.accept();
            throw new AssertionError("a press away from the button connected");
        } catch (SocketTimeoutException expectedTimeout) {
        }
    }

    private MouseEvent mouse(int id, int x) {
        // y 9 lies inside the 20-pixel strip. The button-1 mask marks drags as left-button drags.
        return new MouseEvent(applet, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, 9, 1, false,
                MouseEvent.BUTTON1);
    }

    @Test
    public void reconnectsAfterTheServerClosesOrFallsSilent() throws Exception {
        start();
        Socket status = statusPort.accept();
        send(status, "Hello World", -30);
        status.close();
        // A new connection after the close shows the applet reconnects.
        status = statusPort.accept();

        status.setSoTimeout(4000); // the applet drops a server silent for 2 s
        // -1 means the applet closed the silent connection. The accept that follows shows it
        // connects again.
        assertEquals(-1, status.getInputStream().read());
        statusPort.accept();
    }

    @Test
    public void stopEndsTheThreadsAndStartRunsThemAgain() throws Exception {
        start();
        Socket status = statusPort.accept();
        send(status, "Hello World", -30);
        status.setSoTimeout(1000);
        applet.stop();
        // stop() must close the status connection within the 1 s read timeout.
        assertEquals(-1, status.getInputStream().read());
        for (Thread t : threads()) {
            t.join(3000);
            assertFalse(t.getName(), t.isAlive());
        }

        applet.start(); // the host shows the page again
        statusPort.accept();
        // After the old threads were joined dead above, start() must leave exactly three live
        // threads counted by threads().
        assertEquals(3, threads().stream().filter(Thread::isAlive).count());
    }

    @Test
    public void getcolorReadsTheParameterWithAlphaAndGivesBlackWhenMissing() throws Exception {
        start();
        // "#FF0000" with alpha 128 gives (255, 0, 0, 128). A parameter the stub does not have
        // gives opaque black.
        assertEquals(new Color(255, 0, 0, 128), applet.getcolor("VolColor1", 128));
        assertEquals(new Color(0, 0, 0, 255), applet.getcolor("missing"));
    }
}
