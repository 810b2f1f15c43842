/*
 * Runs the licence and update flows against a local HTTP server launched as a child process from
 * stubs/LicenseServer.java, whose address reaches the program through the essex.server system
 * property. One test enters a key the server refuses and checks the error dialog, the retry button
 * and that no key is kept; the other checks the update notice at start, the up-to-date message
 * from the menu, an empty version reply and an unreachable server.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.essex.core.EssexApp;
import com.essex.core.EssexLanguageBroker;
import com.essex.core.EssexLicense;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Labeled;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class LicenseTest extends FxTest {
    /**
     * Every launched server process, destroyed once all tests here have run.
     */
    static List<Process> servers = new ArrayList<>();

    /**
     * Starts the stand-in as the README does and points the program at it.
     */
    static void serve(String version) throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again so the child process
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        servers.add(new ProcessBuilder("java", "stubs/LicenseServer.java", String.valueOf(port), version).inheritIO().start());
        // Tries up to 300 times, 100 ms apart (about 30 seconds), until the child accepts
        // connections, since it compiles its source before listening.
        for (int i = 0; i < 300; i++) {
            try (Socket probe = new Socket("localhost", port)) {
                break;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        // Set only after the wait, so the program is pointed at a port that is already answering.
        System.setProperty("essex.server", "http://localhost:" + port);
    }

    @AfterAll
    static void stopServers() {
        servers.forEach(Process::destroy);
    }

    static String dialogText(BpmController c) {
        return c.dialogs.getCenterVbox().getChildren().stream()
                .filter(n -> n instanceof Labeled).map(n -> ((Labeled) n).getText()).toList().toString();
    }

    @Test
    void refusedKeyLeavesTheProgramInDemo() throws Exception {
        serve("1.0");
        BpmController c = start();
        fx(() -> {
            c.showLicenseEnter();
            c.dialogs.licenseTextField.setText("ABCD-1234");
            c.dialogs.getButtonOk().getOnMouseClicked().handle(null);
        });
        assertEquals("[Sorry, you have entered an invalid license key.]", dialogText(c));
        assertEquals("Try Again", c.dialogs.getButtonOk().getText());
        assertFalse(EssexLicense.getInstance().isActivated());
        assertNull(EssexLicense.getInstance().getWorkingKey());
    }

    @Test
    void updateChecksAtStartAndFromTheMenu() throws Exception {
        serve("9.9");
        BpmController c = start();
        // The server reports 9.9 while the program runs as 1.0, so the check at start offers an
        // update.
        waitFor(() -> dialogText(c).contains("New application version 9.9 is available."));

        EssexApp.appVersion = "9.9";
        fx(() -> c.updatesCheck(false));
        waitFor(() -> dialogText(c).equals("[You are using the latest version.]"));
        EssexApp.appVersion = "1.0";

        // With an empty version the server sends no body, which the program reads as no known
        // version, hence null.
        serve("");
        assertNull(EssexLicense.getInstance().getLatestVersion());

        // Nothing is expected to listen on port 9, so the request fails with IOException and the
        // menu check shows the failure text.
        System.setProperty("essex.server", "http://localhost:9");
        assertThrows(IOException.class, () -> EssexLicense.getInstance().getLatestVersion());
        fx(() -> c.updatesCheck(false));
        waitFor(() -> dialogText(c).equals("[" + EssexLanguageBroker.getText("txt.updateFail") + "]"));
    }
}
