/*
 * Hooks the static activate and deactivate methods of the keyboard focus class and reports its
 * active browser's keyboard focus changes to the Android bridge.
 */
package ca.solsatra.webdroidfabric.mixin;

import ca.solsatra.webdisplaysandroid.AndroidBrowserBridge;

import com.elnonia.mcef.MCEFBrowser;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.meltavik.wd.client.WDKeyboardFocus", remap = false)
public abstract class WebDroidKeyboardFocusMixin {
    @Shadow(remap = false)
    private static MCEFBrowser activeBrowser;

    /**
     * Runs at the end of activate, so activeBrowser holds the value activate leaves.
     */
    @Inject(method = "activate", at = @At("TAIL"), remap = false)
    private static void webdroid$keyboardActivated(CallbackInfo ci) {
        MCEFBrowser browser = activeBrowser;
        if (browser != null) AndroidBrowserBridge.keyboardFocus(browser.getBridgeId(), true);
    }

    /**
     * Runs before the body of deactivate, so activeBrowser is read before deactivate can change
     * it. A browser not yet registered has id 0, which keyboardFocus ignores.
     */
    @Inject(method = "deactivate", at = @At("HEAD"), remap = false)
    private static void webdroid$keyboardDeactivated(CallbackInfo ci) {
        MCEFBrowser browser = activeBrowser;
        if (browser != null) AndroidBrowserBridge.keyboardFocus(browser.getBridgeId(), false);
    }
}
