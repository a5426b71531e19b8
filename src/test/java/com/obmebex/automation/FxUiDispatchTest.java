/*
 * Starts FxTarget once per class and then calls FxUiDispatch in this JVM with request codes from
 * 101 upwards and their arguments. run builds a dispatcher, calls safeInvoke, fails the test if
 * ResultException is set and returns Result, so every test checks results only. Several codes are
 * pinned to answer a single null, so giving them real answers means changing these tests.
 */
package com.obmebex.automation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.javafx.application.PlatformImpl;

import javafx.stage.Stage;
import target.FxTarget;

/** The FX jobs, run as the worker runs them, against the FX target in this JVM. */
public class FxUiDispatchTest {
    static Stage stage;
    static FxTarget root;

    @BeforeClass
    public static void startTarget() throws Exception {
        stage = FxTarget.start();
        // The scene's root is the FxTarget node whose button, field and list the tests use.
        root = (FxTarget) stage.getScene().getRoot();
    }

    static Object[] run(int code, Object... args) {
        FxUiDispatch d = new FxUiDispatch(code, args);
        d.safeInvoke();
        assertNull(d.ResultException);
        return d.Result;
    }

    @Test
    public void windowByNativeHandle() {
        // The code compares the glass window's native pointer (a 64-bit pointer on GTK), which glass gives out.
        long[] handle = new long[1];
        // Glass windows are read on the FX thread through runAndWait; the one-element array
        // carries the handle out of the lambda, and the stage is taken to be glass's first window.
        PlatformImpl.runAndWait(() -> handle[0] = com.sun.glass.ui.Window.getWindows().get(0).getNativeHandle());
        // Code 102 answers the stage, then its class name.
        Object[] result = run(102, handle[0]);
        assertSame(stage, result[0]);
        assertEquals("javafx.stage.Stage", result[1]);
    }

    @Test
    public void childrenWithTheirClassNames() {
        List<Object> result = Arrays.asList(run(104, root));
        // Code 104 lists each node followed by its class names; the button comes first, with
        // Button and ButtonBase after it.
        assertEquals(Arrays.asList(root.button, "javafx.scene.control.Button", "javafx.scene.control.ButtonBase"),
                result.subList(0, 3));
        assertTrue(result.contains(root.field) && result.contains(root.list));
        // Anything that is not a node gives an empty array.
        assertEquals(0, run(104, "not a node").length);
    }

    @Test
    public void getAndSetPropertyAnswerNull() {
        assertArrayEquals(new Object[] {null}, run(105, root.button, "text"));
        assertArrayEquals(new Object[] {null}, run(106, root.button, "text", "x"));
    }

    @Test
    public void specialProperties() {
        assertArrayEquals(new Object[] {true}, run(107, root.button, "valid"));
        // For "visible" the reply holds two values.
        assertArrayEquals(new Object[] {true, true}, run(107, root.button, "visible"));
        assertEquals("button", run(107, root.button, "styleclass")[0]);
        Rectangle rect = (Rectangle) run(107, root.field, "rect")[0];
        assertEquals((int) root.field.getWidth(), rect.width);
        // rect is compared with the field's width and layoutY.
        assertEquals((int) root.field.getLayoutY(), rect.y);
    }

    @Test
    public void boundsRectAsTheFirstRequest() {
        // As in a fresh agent, where no "rect" request has bound the bounds fields yet.
        FxUiDispatch.Node_getBoundsInLocal = null;
        FxUiDispatch.boundsWidthField = null;
        Rectangle rect = (Rectangle) run(107, root.field.getBoundsInLocal(), "boundsrect")[0];
        assertEquals((int) root.field.getWidth(), rect.width);
    }

    @Test
    public void invokeSpecialAnswersNull() {
        assertArrayEquals(new Object[] {null}, run(109, root.button, "click"));
    }

    @Test
    public void childItemsAnswerNull() {
        assertArrayEquals(new Object[] {null}, run(110, root.list));
    }

    @Test
    public void itemPropertiesAnswerNull() {
        assertArrayEquals(new Object[] {null}, run(111, root.list, 0, "text"));
        assertArrayEquals(new Object[] {null}, run(112, root.list, 0, "rect"));
    }

    @Test
    public void setItemSpecialPropertyAnswersNull() {
        assertArrayEquals(new Object[] {null}, run(113, root.list, 0, "selected", true));
    }

    @Test
    public void sharedCodesThroughTheFxOffset() {
        // Code 101 answers Pong.
        assertArrayEquals(new Object[] {"Pong"}, run(101));
        run(108, root.button, "fire");
        // Firing the button through code 108 must leave "Press" in the field, which code 108 then
        // reads with getText.
        assertEquals("Press", run(108, root.field, "getText")[0]);
        String names = (String) run(114, root.button)[0];
        // Code 114 describes getters as G:name:type; entries, and textProperty must not appear
        // among them.
        assertTrue(names, names.contains("G:getText:java.lang.String;"));
        assertTrue(names, !names.contains("textProperty"));
        // Code 115 finds root's list by the name "list".
        assertSame(root.list, run(115, root, "list")[0]);
        assertArrayEquals(new Object[] {null}, run(116));
    }
}
