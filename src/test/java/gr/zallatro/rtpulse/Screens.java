package gr.zallatro.rtpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.squareup.picasso.PicassoProvider;

import gr.zallatro.rtpulse.adapters.CustomMenuItem;
import gr.zallatro.rtpulse.gui.CalendarClass;
import gr.zallatro.rtpulse.gui.Login;
import gymserver.GymServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app's screens for the tests and the start: the server, waits, screen changes. */
public final class Screens {

    private Screens() {
    }

    /**
     * Starts (or reseeds) the stand-in gym server at the app's own domain, and creates Picasso's
     * provider, which Robolectric leaves to the test.
     */
    public static void start() throws Exception {
        GymServer.start(RuntimeEnvironment.getApplication().getString(R.string.domain));
        Robolectric.setupContentProvider(PicassoProvider.class, "gr.zallatro.rtpulse.com.squareup.picasso");
    }

    /** Runs the main looper until the condition holds; the app's requests run on real threads. */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sends a form to the stand-in server as the app does, and gives back its answer. */
    public static String post(String path, String form) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.domain) + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** What the test proxy does with each connection of the app. */
    private interface Tunnel {
        void take(Socket app) throws Exception;
    }

    /** Cuts the app off from the server until closed, as a broken network does. */
    public static AutoCloseable serverDown() throws IOException {
        return proxy(Socket::close, () -> { });
    }

    /** Holds back every answer of the server until closed, as a slow network does, then lets it through. */
    public static AutoCloseable serverHeld() throws IOException {
        CountDownLatch released = new CountDownLatch(1);
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.domain)).getPort();
        return proxy(app -> {
            // The app first asks for a tunnel: a CONNECT line and headers, up to an empty line.
            InputStream fromApp = app.getInputStream();
            for (int matched = 0; matched < 4; ) {
                int b = fromApp.read();
                if (b < 0) {
                    return;
                }
                matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
            }
            Socket server = new Socket("localhost", port);
            app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread toServer = new Thread(() -> {
                try {
                    fromApp.transferTo(server.getOutputStream());
                } catch (IOException closed) {
                    // either side has closed
                }
            });
            toServer.setDaemon(true);
            toServer.start();
            released.await();
            try (server; app) {
                server.getInputStream().transferTo(app.getOutputStream());
            }
        }, released::countDown);
    }

    /** Sends every connection of the app to a local proxy that hands it to the tunnel, until closed. */
    private static AutoCloseable proxy(Tunnel tunnel, Runnable onClose) throws IOException {
        ProxySelector normal = ProxySelector.getDefault();
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket app = proxy.accept();
                    Thread worker = new Thread(() -> {
                        try {
                            tunnel.take(app);
                        } catch (Exception e) {
                            // the connection ends as a failed one
                        }
                    });
                    worker.setDaemon(true);
                    worker.start();
                }
            } catch (IOException closed) {
                // the proxy is closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return () -> {
            ProxySelector.setDefault(normal);
            proxy.close();
            onClose.run();
        };
    }

    /** The date of a test day, as the server writes it. */
    public static String shown(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /** The next date, from tomorrow on, that falls on the given weekday. */
    public static LocalDate next(DayOfWeek day) {
        return LocalDate.now().plusDays(1).with(TemporalAdjusters.nextOrSame(day));
    }

    /** Taps, or long-presses, the row at a position of a list the app reads touches from. */
    public static void touch(RecyclerView list, int position, boolean longPress) {
        waitUntil(() -> list.getLayoutManager().findViewByPosition(position) != null);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A row of a list as its adapter binds it, whether or not it is on screen. */
    @SuppressWarnings("unchecked")
    public static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Picks the drawer entry with the given label. */
    public static void drawer(Activity screen, int label) {
        ListView list = screen.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((CustomMenuItem) list.getItemAtPosition(i)).name.equals(screen.getString(label))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + screen.getString(label));
    }

    /** Opens the screen that the given one started last, with its intent. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Types the e-mail and password into Login, taps the button and waits for the next screen. */
    public static void typeLogin(Login login, String email, String password) {
        ((TextView) login.findViewById(R.id.emaltext)).setText(email);
        ((TextView) login.findViewById(R.id.passwordText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Logs a seeded member in through Login, no token kept, and opens the schedule it leads to. */
    public static CalendarClass login(String email, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getString(R.string.prefs), 0).edit().clear().commit();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        typeLogin(login, email, password);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        CalendarClass schedule = next(login, CalendarClass.class);
        waitUntil(() -> loaded(schedule));
        return schedule;
    }

    /** Picks a day in the schedule's calendar, as a tap on it does, and waits for its classes. */
    public static void pick(CalendarClass schedule, LocalDate day) {
        MaterialCalendarView calendar = schedule.findViewById(R.id.calendarView);
        Date date = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
        schedule.onDateSelected(calendar, CalendarDay.from(date), true);
        waitUntil(() -> loaded(schedule));
    }

    /** Whether the schedule shows its list again after a load. */
    public static boolean loaded(CalendarClass schedule) {
        return ((ViewGroup) schedule.findViewById(R.id.classeslayout)).getChildAt(0) instanceof RecyclerView;
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
