/*
 * Runs the launcher window, a custom-painted panel that shows progress while a background thread
 * fetches the manifest, plans and applies an update through Updater, then enables the play button.
 * Worker threads write the volatile mode, status, detail and byte and file counters through
 * setMode and the Updater.Listener callbacks. A 100 ms Swing timer on the event thread turns those
 * counters into a smoothed speed, an ETA and the detail line, then repaints. Playing fetches the
 * manifest again and falls back to a fresh update if the installed files no longer match.
 * Otherwise it starts the game and exits once the process has survived its first seconds.
 */
package launcher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Dark-themed launcher window (Swing): full-window painted background, painted progress bar,
 * animated indeterminate bar while checking, ETA calculation, flat buttons.
 */
final class LauncherUi extends JPanel implements Updater.Listener {

    private static final Color BG1 = new Color(10, 8, 16);
    private static final Color BG2 = new Color(46, 10, 20);
    private static final Color GOLD = new Color(255, 205, 100);
    private static final Color RED = new Color(210, 45, 65);

    /**
     * CHECKING and LAUNCHING draw a sweeping segment, UPDATING a proportional fill and READY a
     * full green bar; ERROR falls to the full dark red bar. The repair button is ignored in
     * CHECKING, UPDATING and LAUNCHING.
     */
    private enum Mode { CHECKING, UPDATING, READY, ERROR, LAUNCHING }

    private final Config cfg;
    private final Updater updater;
    private final JFrame frame;
    /**
     * The play button starts disabled and is enabled only after an update pass finishes without
     * error.
     */
    private final JButton playButton = new FlatButton("GRAJ", true);
    private final JButton repairButton = new FlatButton("Napraw pliki", false);
    private final JButton folderButton = new FlatButton("Folder gry", false);

    // Shared state (written by worker thread, read by EDT repaint)
    private volatile Mode mode = Mode.CHECKING;
    private volatile String status = "Łączenie z serwerem aktualizacji...";
    private volatile String detail = "";
    private volatile String versionText = "";
    private volatile long doneBytes, totalBytes;
    private volatile int doneFiles, totalFiles;

    // Speed smoothing + ETA (EDT only, reset by startUpdate)
    private double smoothSpeed;
    /**
     * lastTick starts at construction, so the first speed sample covers the time since then;
     * lastBytes and lastTick move only when a sample is taken, and lastBytes returns to 0 with the
     * counters in startUpdate.
     */
    private long lastBytes, lastTick = System.nanoTime();
    /**
     * Zero means no update phase is running; tick records the time of the first tick it sees in
     * UPDATING.
     */
    private long updateStartNanos;
    private float indeterminatePhase;

    /**
     * The look and feel is set before any component exists, and construction plus the first update
     * run on the event thread. A failure reading install state while building Updater arrives as
     * IOExceptionWrapper, which is shown in a dialog and ends the process with status 1.
     */
    static void show(Config cfg) {
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception ignored) { }
        SwingUtilities.invokeLater(() -> {
            try {
                new LauncherUi(cfg).startUpdate(false);
            } catch (IOExceptionWrapper e) {
                JOptionPane.showMessageDialog(null, e.getMessage(), "Blood Descent Launcher", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
        });
    }

    /**
     * Unchecked carrier that lets the constructor's IOException escape the invokeLater lambda.
     */
    private static final class IOExceptionWrapper extends RuntimeException {
        IOExceptionWrapper(String msg) { super(msg); }
    }

    /**
     * Uses a null layout with fixed bounds inside a 760x440 panel, shows the frame last, and
     * starts a 100 ms timer that drives tick for the window's whole life.
     */
    private LauncherUi(Config cfg) {
        this.cfg = cfg;
        try { this.updater = new Updater(cfg, this); }
        catch (IOException e) { throw new IOExceptionWrapper("Nie można odczytać stanu instalacji: " + e.getMessage()); }
        setLayout(null);
        setPreferredSize(new Dimension(760, 440));

        playButton.setBounds(500, 330, 220, 56);
        playButton.addActionListener(e -> onPlay());
        repairButton.setBounds(40, 350, 130, 30);
        repairButton.addActionListener(e -> {
            // Repair may start only from READY or ERROR, so a second worker never runs beside an
            // active one.
            if (mode == Mode.UPDATING || mode == Mode.CHECKING || mode == Mode.LAUNCHING) return;
            startUpdate(true);
        });
        folderButton.setBounds(180, 350, 120, 30);
        folderButton.addActionListener(e -> {
            // If the desktop cannot open the folder, the install path is shown in a dialog
            // instead.
            try { Desktop.getDesktop().open(cfg.installDir.toFile()); }
            catch (Exception ex) { JOptionPane.showMessageDialog(this, cfg.installDir.toString(), "Folder gry", JOptionPane.INFORMATION_MESSAGE); }
        });
        add(playButton);
        add(repairButton);
        add(folderButton);
        playButton.setEnabled(false);

        frame = new JFrame("Blood Descent Launcher");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setResizable(false);
        frame.setContentPane(this);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        new Timer(100, e -> tick()).start();
    }

    /**
     * Resets the counters, then does the network and disk work on a daemon thread named updater,
     * so the window never blocks and the thread cannot keep the JVM alive. With repair true,
     * Updater.plan is asked to plan in repair mode. A minLauncher above Config.LAUNCHER_VERSION
     * stops the update, and the message gains the download link when one is configured. Any
     * exception becomes ERROR with its message, or its toString when the message is null.
     */
    private void startUpdate(boolean repair) {
        setMode(Mode.CHECKING, repair ? "Weryfikacja plików gry..." : "Sprawdzanie aktualizacji...", "");
        totalBytes = doneBytes = lastBytes = 0; totalFiles = doneFiles = 0; smoothSpeed = 0;
        Thread t = new Thread(() -> {
            try {
                Manifest man = updater.fetchManifest();
                if (man.minLauncher > Config.LAUNCHER_VERSION) {
                    fail("Ta wersja launchera jest za stara. Pobierz nowy launcher."
                            + (cfg.launcherDownloadUrl.isEmpty() ? "" : "\n" + cfg.launcherDownloadUrl));
                    return;
                }
                Updater.Plan plan = updater.plan(man, repair);
                if (!plan.upToDate()) {
                    setMode(Mode.UPDATING, "Pobieranie aktualizacji " + man.version + "...", "");
                    updater.apply(man, plan);
                }
                versionText = "Wersja gry: " + man.version;
                setMode(Mode.READY, "Gra jest aktualna - możesz grać.", "");
                // Enabling goes through invokeLater because the button is touched from the worker
                // thread here.
                SwingUtilities.invokeLater(() -> playButton.setEnabled(true));
            } catch (Exception ex) {
                fail(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            }
        }, "updater");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Runs only from READY. If isInstalled rejects the newly fetched manifest, it hands off to a
     * full startUpdate from this thread. Otherwise the game starts, and after 2.5 s the launcher
     * exits with 0 unless the process has already ended with a non-zero code. In that case the
     * error names game.log in the logs directory. A game that is still running, or that exited
     * with 0, both end the launcher.
     */
    private void onPlay() {
        if (mode != Mode.READY) return;
        setMode(Mode.LAUNCHING, "Sprawdzanie, czy nie ma nowszej wersji...", "");
        SwingUtilities.invokeLater(() -> playButton.setEnabled(false));
        Thread t = new Thread(() -> {
            try {
                Manifest man = updater.fetchManifest();
                if (man.minLauncher > Config.LAUNCHER_VERSION) {
                    fail("Ta wersja launchera jest za stara. Pobierz nowy launcher.");
                    return;
                }
                if (!updater.isInstalled(man)) { startUpdate(false); return; }
                setMode(Mode.LAUNCHING, "Uruchamianie gry...", "");
                Process p = GameRunner.start(cfg, man);
                Thread.sleep(2500);
                // exitValue is read only after isAlive is false, since Process.exitValue throws
                // while the process is still running.
                if (!p.isAlive() && p.exitValue() != 0) {
                    fail("Gra zamknęła się zaraz po starcie (kod " + p.exitValue() + "). Szczegóły: " + cfg.logsDir().resolve("game.log"));
                    return;
                }
                System.exit(0);
            } catch (Exception ex) {
                fail(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            }
        }, "launch");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Play stays disabled; retrying goes through the repair button, which startUpdate accepts from
     * ERROR.
     */
    private void fail(String msg) {
        setMode(Mode.ERROR, msg, "Kliknij \"Napraw pliki\", aby spróbować ponownie.");
        SwingUtilities.invokeLater(() -> playButton.setEnabled(false));
    }

    /**
     * Called from both the event thread and worker threads; repaint only queues a paint, so it is
     * usable from either.
     */
    private void setMode(Mode m, String st, String det) {
        mode = m;
        status = st;
        detail = det;
        repaint();
    }

    /**
     * Listener callbacks from Updater's thread only store values; the timer's repaint picks them
     * up, so none is requested here.
     */
    @Override
    public void status(String s) { status = s; }

    @Override
    public void progress(long db, long tb, int df, int tf) {
        doneBytes = db; totalBytes = tb; doneFiles = df; totalFiles = tf;
    }

    /** Called ~10x per second on the EDT to advance animations and recompute speed/ETA. */
    private void tick() {
        // The phase wraps in [0,1), and at 0.03 per 100 ms tick a full cycle takes about 3.3 s.
        // The bar uses |sin(phase·π)|, so the segment goes across and back once per cycle.
        indeterminatePhase = (indeterminatePhase + 0.03f) % 1f;
        long nowN = System.nanoTime();
        double dt = (nowN - lastTick) / 1e9;
        // Speed is sampled at most every 0.5 s, about every fifth tick. Smoothing keeps 60% of the
        // old value and takes 40% of the new one: 2 MB/s smoothed and a 1 MB/s sample give 1.6
        // MB/s. A zero smoothed speed is replaced outright by the sample.
        if (dt >= 0.5) {
            double inst = (doneBytes - lastBytes) / dt;
            smoothSpeed = smoothSpeed == 0 ? inst : smoothSpeed * 0.6 + inst * 0.4;
            lastBytes = doneBytes;
            lastTick = nowN;
        }
        // updateStartNanos marks the first tick seen in UPDATING and returns to zero in any other
        // mode, so each update measures its own elapsed time.
        if (mode == Mode.UPDATING) {
            if (updateStartNanos == 0) updateStartNanos = nowN;
        } else {
            updateStartNanos = 0;
        }
        if (mode == Mode.UPDATING && totalBytes > 0) {
            double remaining = totalBytes - doneBytes;
            // The ETA appears only once speed exceeds 1 byte/s and either more than 3% of bytes
            // are done or 5 s have passed in UPDATING. Example: 80 MB left at 4 MB/s gives 20 s,
            // and 150 s formats as 2 min 30 s.
            boolean stable = smoothSpeed > 1.0 && (doneBytes > totalBytes * 0.03 || (nowN - updateStartNanos) > 5_000_000_000L);
            String eta = stable ? formatEta(remaining / smoothSpeed) : "obliczanie...";
            // Rewritten every tick during UPDATING, so any detail text passed to setMode is
            // replaced in that mode.
            detail = String.format("%d/%d plików  •  %s / %s  •  %s/s  •  pozostało %s",
                    doneFiles, totalFiles, mb(doneBytes), mb(totalBytes), mb((long) smoothSpeed), eta);
        }
        // show "..." on the play button while launching
        playButton.setText(mode == Mode.LAUNCHING ? "..." : "GRAJ");
        repaint();
    }

    /**
     * Binary megabytes with one decimal: 1,572,864 bytes gives 1.5 MB.
     */
    private static String mb(long bytes) {
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Rounds to whole seconds and clamps negatives to 0, so 59.6 s becomes 60 and reads 1 min 0 s.
     */
    private static String formatEta(double seconds) {
        int s = (int) Math.max(0, Math.round(seconds));
        return s >= 60 ? (s / 60) + " min " + (s % 60) + " s" : s + " s";
    }

    // ---------- Painting ----------

    @Override
    protected void paintComponent(Graphics g) {
        // Paints on a copy of the Graphics so hints and paints don't leak to child components; the
        // copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int w = getWidth(), h = getHeight();

        // background
        g2.setPaint(new GradientPaint(0, 0, BG1, w, h, BG2));
        g2.fillRect(0, 0, w, h);
        // subtle blood streaks
        g2.setColor(new Color(120, 15, 30, 40));
        // Nine translucent vertical stripes, 18 px wide, every 85 px starting at x=40.
        for (int i = 0; i < 9; i++) {
            int x = 40 + i * 85, len = 18;
            g2.fillRect(x, 0, len, h);
        }

        // title
        g2.setFont(new Font("Segoe UI", Font.BOLD, 54));
        // The dark copy is drawn first, 3 px up and left, so it shows as a shadow under the gold
        // text.
        centered(g2, "BLOOD DESCENT", w, 108, new Color(90, 12, 20), 3);
        centered(g2, "BLOOD DESCENT", w, 108, GOLD, 0);
        g2.setFont(new Font("Segoe UI", Font.PLAIN, 16));
        centered(g2, "L A U N C H E R", w, 140, new Color(220, 170, 180), 0);

        // progress bar
        int bx = 40, by = 232, bw = w - 80, bh = 22;
        g2.setColor(new Color(24, 18, 30));
        g2.fill(new RoundRectangle2D.Float(bx, by, bw, bh, 12, 12));
        // mode is read once, so the bar branch and the status colour agree within one frame even
        // if a worker changes it meanwhile.
        Mode m = mode;
        if (m == Mode.UPDATING && totalBytes > 0) {
            // The fraction is capped at 1 and the fill kept at least 10 px wide; at 25% of the 680
            // px bar the fill is 170 px.
            float f = Math.min(1f, doneBytes / (float) totalBytes);
            paintBar(g2, bx, by, Math.max(10, (int) (bw * f)), bh, GOLD, RED);
        } else if (m == Mode.CHECKING || m == Mode.LAUNCHING) {
            // A quarter-width segment slides between the bar's ends: phase 0.5 puts it at the
            // right end, and phases 0 and 1 at the left.
            int seg = bw / 4;
            int x = bx + (int) ((bw - seg) * Math.abs(Math.sin(indeterminatePhase * Math.PI)));
            paintBar(g2, x, by, seg, bh, GOLD, RED);
        } else if (m == Mode.READY) {
            paintBar(g2, bx, by, bw, bh, new Color(110, 220, 130), new Color(60, 160, 90));
        } else {
            paintBar(g2, bx, by, bw, bh, new Color(150, 40, 50), new Color(100, 20, 30));
        }
        g2.setColor(new Color(255, 215, 140, 120));
        g2.setStroke(new BasicStroke(1.5f));
        g2.draw(new RoundRectangle2D.Float(bx, by, bw, bh, 12, 12));

        // status
        g2.setFont(new Font("Segoe UI", Font.BOLD, 17));
        g2.setColor(m == Mode.ERROR ? new Color(255, 120, 120) : Color.WHITE);
        // Status can contain line breaks, such as the download link, so it is wrapped; detail is
        // drawn as one line.
        drawWrapped(g2, status, bx, by + 50, bw, 20);

        g2.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        g2.setColor(new Color(200, 190, 175));
        g2.drawString(detail, bx, by + 96);

        g2.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        g2.setColor(new Color(150, 140, 135));
        g2.drawString(versionText, bx, h - 18);
        String right = "Launcher v1";
        g2.drawString(right, w - bx - g2.getFontMetrics().stringWidth(right), h - 18);

        g2.dispose();
    }

    /**
     * The gradient spans at least 1 px even for a zero-width bar; the highlight is inset 2 px and
     * covers a third of the height.
     */
    private static void paintBar(Graphics2D g2, int x, int y, int w, int h, Color a, Color b) {
        g2.setPaint(new GradientPaint(x, y, a, x + Math.max(1, w), y, b));
        g2.fill(new RoundRectangle2D.Float(x, y, w, h, 12, 12));
        // top highlight
        g2.setColor(new Color(255, 255, 255, 50));
        g2.fill(new RoundRectangle2D.Float(x + 2, y + 2, Math.max(0, w - 4), h / 3f, 6, 6));
    }

    /**
     * Centers the text horizontally; shadowOff shifts both x and y up and to the left by the same
     * amount.
     */
    private static void centered(Graphics2D g2, String text, int w, int y, Color color, int shadowOff) {
        FontMetrics fm = g2.getFontMetrics();
        g2.setColor(color);
        g2.drawString(text, (w - fm.stringWidth(text)) / 2 - shadowOff, y - shadowOff);
    }

    /**
     * Splits the text into paragraphs at newlines and breaks each at spaces, drawing a line once
     * the next word would push it past maxWidth. A word wider than maxWidth still gets a line of
     * its own. Every paragraph ends with a line advance, so n paragraphs take at least n lines.
     */
    private static void drawWrapped(Graphics2D g2, String text, int x, int y, int maxWidth, int lineH) {
        FontMetrics fm = g2.getFontMetrics();
        for (String paragraph : text.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (fm.stringWidth(line + word) > maxWidth && line.length() > 0) {
                    g2.drawString(line.toString(), x, y);
                    y += lineH;
                    line.setLength(0);
                }
                line.append(word).append(' ');
            }
            g2.drawString(line.toString(), x, y);
            y += lineH;
        }
    }

    /** Flat button with hover state. */
    private static final class FlatButton extends JButton {
        /**
         * primary selects the large gold-to-red gradient that greys out when disabled; secondary
         * buttons use a flat fill with an outline and keep their colours when disabled.
         */
        private final boolean primary;
        /**
         * Toggled by the mouse listener below and read only while painting.
         */
        private boolean hover;

        FlatButton(String text, boolean primary) {
            super(text);
            this.primary = primary;
            // Default button chrome is switched off so paintComponent draws the whole button.
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setFont(new Font("Segoe UI", Font.BOLD, primary ? 24 : 13));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); }
            });
        }

        /**
         * The baseline sits at (height + ascent − descent) / 2, which centers the glyphs
         * vertically.
         */
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            boolean enabled = isEnabled();
            Color a, b, text;
            if (primary) {
                a = enabled ? (hover ? new Color(255, 225, 130) : GOLD) : new Color(70, 60, 60);
                b = enabled ? (hover ? new Color(230, 90, 70) : RED) : new Color(50, 40, 44);
                text = enabled ? new Color(30, 8, 12) : new Color(120, 110, 110);
            } else {
                a = hover ? new Color(60, 44, 56) : new Color(36, 28, 40);
                b = a;
                text = new Color(215, 195, 170);
            }
            g2.setPaint(new GradientPaint(0, 0, a, 0, getHeight(), b));
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 14, 14));
            if (!primary) {
                g2.setColor(new Color(255, 215, 140, 70));
                g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1, getHeight() - 1, 14, 14));
            }
            g2.setFont(getFont());
            g2.setColor(text);
            FontMetrics fm = g2.getFontMetrics();
            g2.drawString(getText(), (getWidth() - fm.stringWidth(getText())) / 2,
                    (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
            g2.dispose();
        }
    }
}
