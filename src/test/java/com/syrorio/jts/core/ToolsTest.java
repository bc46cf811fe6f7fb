/*
 * Tests the command-line tools by running their main methods with System.out or System.err swapped
 * for an in-memory stream. One test covers the log viewer over a log left by a committed
 * two-resource transaction; the other covers error-message lookup.
 */
package com.syrorio.jts.core;

import static org.junit.Assert.*;

import com.syrorio.jts.util.ErrorMessages;
import com.syrorio.jts.util.LogViewer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ToolsTest {
    interface Main {
        void run() throws Exception;
    }

    static String run(Main main, boolean err) throws Exception {
        // The swapped stream is put back in finally, so a main that throws does not leave the
        // later output captured.
        PrintStream saved = err ? System.err : System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (err)
            System.setErr(new PrintStream(out, true));
        else
            System.setOut(new PrintStream(out, true));
        try {
            main.run();
        } finally {
            if (err)
                System.setErr(saved);
            else
                System.setOut(saved);
        }
        return out.toString();
    }

    static long lines(String text, String type) {
        // Counts the record lines of one type: those starting with a space, the type and a space;
        // for example, " DONE ..." counts for DONE.
        return text.lines().filter(l -> l.startsWith(" " + type + " ")).count();
    }

    @Test
    public void logViewerPrintsTheManagersLog() throws Exception {
        Jts.Res a = new Jts.Res("rm1"), b = new Jts.Res("rm2");
        Jts jts = Jts.started("tools-1", a, b);
        jts.tm.begin();
        jts.tm.getTransaction().enlistResource(a);
        jts.tm.getTransaction().enlistResource(b);
        jts.tm.commit();
        jts.tm.logFlush();
        String path = LocalTransactionTest.logOf(jts).getPath();
        String full = run(() -> LogViewer.main(new String[] { path }), false);
        String brief = run(() -> LogViewer.main(new String[] { "-s", path }), false);
        for (String type : new String[] { "HEAD", "XHDL", "ROOT", "DONE" })
            assertTrue(type + "\n" + full, lines(full, type) > 0);
        // The -s output keeps two XHDL lines and five record lines containing "|", and it is
        // shorter than the full output.
        assertEquals(2, lines(brief, "XHDL"));
        assertEquals(5, brief.lines().filter(l -> l.startsWith(" ") && l.contains("|")).count());
        assertTrue(full.lines().count() > brief.lines().count());
        // A path that does not exist gives an error on System.err that starts with "File " and
        // says the file does not exist.
        String missing = run(() -> LogViewer.main(new String[] { path + ".none" }), true);
        assertTrue(missing, missing.startsWith("File ") && missing.contains("does not exist"));
    }

    @Test
    public void errorMessagesGiveTheText() throws Exception {
        String text = run(() -> ErrorMessages.main(new String[] { "1002" }), false);
        assertEquals("Cannot create the transaction: something bad happened", text.trim());
        assertEquals("Error 4242.", ErrorMessages.getResString(4242));
    }
}
