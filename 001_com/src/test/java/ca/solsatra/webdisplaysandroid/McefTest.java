/*
 * Checks two MCEF hooks without a host. An init listener is called at once with true, and a
 * browser passes its cursor id straight to its listener.
 */
package ca.solsatra.webdisplaysandroid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elnonia.mcef.MCEF;
import com.elnonia.mcef.MCEFBrowser;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class McefTest {
    @Test
    void scheduleForInitCallsListenerAtOnceWithTrue() {
        List<Boolean> calls = new ArrayList<>();
        MCEF.scheduleForInit(calls::add);
        assertEquals(List.of(true), calls);
    }

    @Test
    void cursorChangeReachesListener() {
        List<Integer> cursors = new ArrayList<>();
        MCEFBrowser browser = new MCEFBrowser(MCEF.getClient(), "about:blank", false);
        browser.setCursorChangeListener(cursors::add);
        // Called on a browser that was never created, so no bridge message is involved.
        browser.notifyCursor(3);
        assertEquals(List.of(3), cursors);
    }
}
