package uz.merasoft.esale_deliver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import org.junit.rules.ExternalResource;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Shared test data and helpers. */
final class Fixtures {

    static void invoice(DBHelper h, int id, int clientId, String name, String address, double summ) {
        h.addInv(id, "2026-12-17", 1, clientId, name, address, "90 123-45-67", "", summ, 0, 0, 0, 0, 0, 0, 0, 0,
                "", "", 1, "", id, 7, 3, 0, 0, 0, 0, 0, 0, 0);
    }

    static void line(DBHelper h, int id, int invId, int prodId, String name, double qty, double price) {
        h.addList(id, invId, prodId, name, "", qty, price, qty * price, 0, 0, 0);
    }

    /** A context menu item as the framework hands it in after a long press on row position. */
    static MenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    /** Runs the main looper until done holds: the app's requests finish on other threads. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The server stand-in of stubs/, on a free port, with the app's sync_server pointed at it. */
    static class StandIn extends ExternalResource {
        Process process;
        int port;

        @Override
        protected void before() throws Exception {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            process = new ProcessBuilder("python3", "stubs/server.py", Integer.toString(port))
                    .redirectError(new File("target/stand-in.log")).start();
            for (int i = 0; ; i++) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    break;
                } catch (java.io.IOException e) {
                    if (i == 200) throw e;
                    Thread.sleep(25);
                }
            }
        }

        @Override
        protected void after() {
            process.destroy();
        }

        void pointAppAt(Context context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("sync_server", "127.0.0.1:" + port + "/store").commit();
        }
    }
}
