/*
 * Checks that appStartup picks the module implementation from ModuleType without regard to case,
 * ignores a start while a module exists, and leaves no module for an unknown type. It also checks
 * that _OnAppLoaded is never sent when ModuleType is missing.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest extends GameTestBase {

    @Test
    public void appStartupAnswersAppLoadedForEveryModuleType() throws Exception {
        call("appStartup", "{\"ModuleType\":\"AT_Internal\"}");
        assertTrue(module() instanceof NtModuleImpl_Internal);
        call("appStartup", "{\"ModuleType\":\"AT_NGames\"}");
        assertTrue("a second start is ignored", module() instanceof NtModuleImpl_Internal);

        // Clearing the static module lets the next appStartup pick an implementation again.
        setStatic(NtModule.class, "mModule", null);
        call("appStartup", "{\"ModuleType\":\"at_ngames\"}");
        assertTrue(module() instanceof NtModuleImpl_NGames);

        setStatic(NtModule.class, "mModule", null);
        call("appStartup", "{\"ModuleType\":\"AT_Other\"}");
        assertNull(module());
        // Four calls give three _OnAppLoaded replies, and the third of them is an empty JSON
        // object.
        assertEquals(3, replies("_OnAppLoaded").size());
        assertEquals("{}", replies("_OnAppLoaded").get(2));
    }

    @Test
    public void appStartupWithoutModuleTypeAnswersNothing() throws Exception {
        call("appStartup", "{}");
        assertEquals(0, replies("_OnAppLoaded").size());
    }
}
