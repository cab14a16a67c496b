/*
 * Exercises the Swing distributor optimizer Main end to end by filling its fields, pressing its
 * buttons on the event thread and reading back the protocol and table files it writes into a
 * temporary folder. A fresh Main and folder come with each test, so no files or field values are
 * shared between tests. Reflective helpers reach private fields and methods, and polling helpers
 * wait for the background run to change the status bar or the folder. The later tests call the
 * solvers directly to check the sums and ratios that the whole-run tests depend on.
 */
package brilario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives Main as a user does: fields are filled, its own buttons and boxes are pressed, and the
 * files it writes are read back. Private members are reached by reflection.
 */
class MainTest
{

    /**
     * Status-bar text that every refused field or cell entry must produce; three tests compare
     * against it.
     */
    private static final String INVALID = "The entered value is invalid! Please correct it.";

    /**
     * JUnit creates a new empty directory per test and removes it afterwards, so file counts and
     * prefix lookups only ever see the current run.
     */
    @TempDir
    Path folder;
    private Main main;

    @BeforeEach
    void createMain() throws Exception
    {
        // Main is built on the event thread, and invokeAndWait blocks, so the frame exists before
        // any field is touched.
        SwingUtilities.invokeAndWait(() -> main = new Main());
        // Pointing the protocol folder at the temporary directory is what makes read and fileCount
        // find the run's output.
        this.<JTextField>member(main, "jTextFieldProtocolFolder").setText(folder.toString());
    }

    // HELPERS ...........................................................................

    @SuppressWarnings("unchecked")
    private <T> T member(Object owner, String name) throws Exception
    {
        // getDeclaredField looks only at the runtime class itself, not its superclasses; the
        // helper also reads fields of the data and result objects the solvers return.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T)f.get(owner);
    }

    private Object call(String name, Object... args) throws Throwable
    {
        // The first declared method with a matching name is invoked, whatever its parameter list,
        // so callers must pass arguments that fit that one method.
        for (Method m : Main.class.getDeclaredMethods())
        {
            if (m.getName().equals(name))
            {
                m.setAccessible(true);
                try
                {
                    return m.invoke(main, args);
                }
                catch (InvocationTargetException e)
                {
                    // Unwrapping the reflection wrapper lets assertThrows see Main's own exception
                    // and compare its message.
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void type(String fieldName, String text) throws Exception
    {
        this.<JTextField>member(main, fieldName).setText(text);
    }

    private void click(String buttonName) throws Exception
    {
        AbstractButton button = member(main, buttonName);
        // Headless components never get focus, so canPerformAction is told not to ask for it.
        button.setVerifyInputWhenFocusTarget(false);
        // doClick runs the button's listeners synchronously on the event thread, and invokeAndWait
        // returns only after they have finished.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    private String status() throws Exception
    {
        return this.<JLabel>member(main, "jLabelSBMessage").getText();
    }

    private void await(Callable<Boolean> condition) throws Exception
    {
        // Polls every 10 ms and fails the test through assertTrue once 60 seconds pass without the
        // condition turning true.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call())
        {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }

    /** Sets initial and minimum inlet and end heights, presses Optimize! and waits for the end. */
    private String optimize(String inlet, String minInlet, String end, String minEnd) throws Exception
    {
        type("numericFTFieldInitialInletHeight", inlet);
        type("numericFTFieldMinimumInletHeight", minInlet);
        type("numericFTFieldInitialEndHeight", end);
        type("numericFTFieldMinimumEndHeight", minEnd);
        click("jButtonOptimize");
        // The wait ends at the first status text that does not begin with "Evaluating", so the
        // returned text is the finish, cancel or error message.
        await(() -> !status().startsWith("Evaluating"));
        return status();
    }

    private String read(String prefix) throws Exception
    {
        try (var files = Files.list(folder))
        {
            // orElseThrow raises NoSuchElementException when no file name starts with the prefix,
            // which fails the test.
            Path file = files.filter(p -> p.getFileName().toString().startsWith(prefix)).findFirst().orElseThrow();
            return Files.readString(file);
        }
    }

    private long fileCount() throws Exception
    {
        try (var files = Files.list(folder))
        {
            return files.count();
        }
    }

    private List<Double> numbers(String text, String regex)
    {
        List<Double> found = new ArrayList<>();
        // Each match contributes its first group parsed as a double; a group that is not a number
        // throws NumberFormatException.
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find())
        {
            found.add(Double.parseDouble(m.group(1)));
        }
        return found;
    }

    private static double mm(double metres)
    {
        // Rounds to whole millimetres so heights printed at different precision compare equal,
        // e.g. 0.29999 gives Math.round(299.99) = 300 and so 0.3.
        return Math.round(metres * 1000) / 1000.0;
    }

    // JOBS ..............................................................................

    @Test
    void optimizeWritesBriefProtocolAndTable() throws Exception
    {
        // In the brief report each listed shape must have strictly lower non-uniformity than the
        // one before it, so only improvements are written.
        assertEquals("Evaluation finished...", optimize("0.3", "0.295", "0.3", "0.28"));
        String protocol = read("Protocol (");
        assertTrue(protocol.contains("Distributor width [m]: 0.169"));
        assertTrue(protocol.contains("Volumetric flow-rate [m^3/s]: 0.055"));
        assertTrue(protocol.contains(" RESULTS (brief report)"));
        List<Double> nonUniformity = numbers(protocol, "Non-uniformity \\[%\\]: (\\S+)");
        assertTrue(nonUniformity.size() > 1);
        for (int i = 1; i < nonUniformity.size(); i++)
        {
            assertTrue(nonUniformity.get(i) < nonUniformity.get(i - 1));
        }
        // The final line has no trailing newline after the marker, which the endsWith check
        // depends on.
        assertTrue(protocol.endsWith("\nEND OF FILE"));
        assertTrue(read("Tables (").startsWith("i;VolumetricDischargeFlowRate[i];"));
    }

    @Test
    void compressibleFlowConvertsFlowRateAndRunsItsModel() throws Exception
    {
        JTextField flowRate = member(main, "numericFTFieldFlowRate");
        // Ticking the box rewrites the flow field from volumetric to mass flow rate and unticking
        // restores it; the third click leaves the box ticked for the run.
        click("jCheckBoxAssumeCompressibleFlow");
        assertEquals("54.450", flowRate.getText());
        click("jCheckBoxAssumeCompressibleFlow");
        assertEquals("0.055000", flowRate.getText());
        click("jCheckBoxAssumeCompressibleFlow");
        assertEquals("Evaluation finished...", optimize("0.3", "0.299", "0.3", "0.298"));
        String protocol = read("Protocol (");
        assertTrue(protocol.contains("Mass flow-rate [kg/s]: 54.45"));
        assertTrue(protocol.contains("Compressible flow was assumed."));
        assertTrue(protocol.contains(" Mass flow-rate, 20th branch [kg/s]: "));
        assertTrue(read("Tables (").startsWith("i;MassDischargeFlowRate[i];"));
    }

    @Test
    void fullReportListsEveryShapeThenTheOptimumShape() throws Exception
    {
        click("jCheckBoxFullReport");
        assertEquals("Evaluation finished...", optimize("0.3", "0.295", "0.3", "0.28"));
        String protocol = read("Protocol (");
        // Exactly two parts means the optimum marker appears once, separating the per-shape
        // listing from the optimum summary.
        String[] parts = protocol.split(" OPTIMUM SHAPE:");
        assertEquals(2, parts.length);
        List<Double> inlets = numbers(parts[0], "Inlet height = (\\S+) m");
        List<Double> ends = numbers(parts[0], "End height = (\\S+) m");
        List<Double> nonUniformity = numbers(parts[0], "Non-uniformity \\[%\\]: (\\S+)");
        // Inlet 0.300 takes 21 end heights, 0.299 takes 20, ... 0.295 takes 16.
        assertEquals(111, inlets.size());
        // indexOf returns the first occurrence of the smallest value, so on ties the earliest
        // listed shape is the one compared with the optimum.
        int best = nonUniformity.indexOf(nonUniformity.stream().min(Double::compare).get());
        assertEquals(nonUniformity.get(best), numbers(parts[1], "Non-uniformity \\[%\\]: (\\S+)").get(0));
        // Heights are rounded with mm because the listing and the hM lines may print them with
        // different digits.
        assertEquals(mm(inlets.get(best)), mm(numbers(parts[1], "hM\\[0\\] \\[m\\] = (\\S+)").get(0)));
        assertEquals(mm(ends.get(best)), mm(numbers(parts[1], "hM\\[20\\] \\[m\\] = (\\S+)").get(0)));
    }

    @Test
    void sweepReachesTheMinimumHeights() throws Exception
    {
        click("jCheckBoxFullReport");
        assertEquals("Evaluation finished...", optimize("0.105", "0.1", "0.105", "0.1"));
        String protocol = read("Protocol (");
        // Distinct inlet heights 0.100 through 0.105 in 1 mm steps show the sweep includes both
        // the starting and the minimum height.
        assertEquals(List.of(0.1, 0.101, 0.102, 0.103, 0.104, 0.105),
            numbers(protocol, "Inlet height = (\\S+) m").stream().map(MainTest::mm).distinct().sorted().toList());
        assertTrue(numbers(protocol, "End height = (\\S+) m").stream().anyMatch(h -> mm(h) == 0.1));
    }

    @Test
    void cancelStopsTheSweepAndDeletesBothFiles() throws Exception
    {
        click("jButtonOptimize");
        // Waiting for both the protocol and the tables file ensures the worker has begun writing
        // before it is cancelled.
        await(() -> fileCount() == 2);
        click("jButtonCancel");
        await(() -> status().equals("Evaluation cancelled by user..."));
        // done() can run before the worker has deleted the files, so their removal is awaited.
        await(() -> fileCount() == 0);
    }

    @Test
    void numberOfBranchesResizesTheTable() throws Exception
    {
        JFormattedTextField branches = member(main, "numericFTFieldNumberOfBranches");
        TableModel model = this.<JTable>member(main, "jTableGeometry").getModel();
        // The input verifier is invoked directly because headless fields never lose focus; it is
        // what applies the new count to the table.
        branches.setText("3");
        assertTrue(branches.getInputVerifier().shouldYieldFocus(branches));
        // The table holds a row 0 plus one row per branch, so 3 branches give 4 rows and 6 give 7.
        assertEquals(4, model.getRowCount());
        click("jCheckBoxIdenticalBranches");
        click("jCheckBoxIdenticalSectionLengths");
        model.setValueAt(0.05, 3, 1);
        model.setValueAt(0.1, 3, 2);
        // The new rows 4 to 6 come filled with row 3's values, the last row that existed before
        // the resize.
        branches.setText("6");
        assertTrue(branches.getInputVerifier().shouldYieldFocus(branches));
        assertEquals(7, model.getRowCount());
        for (int i = 4; i <= 6; i++)
        {
            assertEquals(i, model.getValueAt(i, 0));
            assertEquals(0.05, model.getValueAt(i, 1));
            assertEquals(0.1, model.getValueAt(i, 2));
        }
        for (String refused : new String[] {"0", "5001"})
        {
            branches.setText(refused);
            assertFalse(branches.getInputVerifier().shouldYieldFocus(branches));
            assertEquals(Color.red, ((LineBorder)branches.getBorder()).getLineColor());
            assertEquals(INVALID, status());
            // A refused count of 0 or 5001 marks the field with a red border and the status
            // message while leaving the table at its previous 7 rows.
            assertEquals(7, model.getRowCount());
        }
    }

    @Test
    void identicalBoxesCopyOneEditedValue() throws Exception
    {
        TableModel model = this.<JTable>member(main, "jTableGeometry").getModel();
        // With both identical boxes ticked, editing one cell copies the value down its whole
        // column, except that column 1 of row 0 stays null.
        model.setValueAt(0.1, 3, 2);
        model.setValueAt(0.04, 2, 1);
        assertNull(model.getValueAt(0, 1));
        for (int i = 0; i <= 20; i++)
        {
            assertEquals(0.1, model.getValueAt(i, 2));
            assertEquals(i == 0 ? null : 0.04, model.getValueAt(i, 1));
        }
        // These clicks untick both boxes, so the edits to row 5 below stay in row 5 and row 4
        // keeps the shared values.
        click("jCheckBoxIdenticalSectionLengths");
        click("jCheckBoxIdenticalBranches");
        model.setValueAt(0.2, 5, 2);
        model.setValueAt(0.05, 5, 1);
        assertEquals(0.1, model.getValueAt(4, 2));
        assertEquals(0.04, model.getValueAt(4, 1));
        // Ticking the boxes again overwrites row 5's own edits with 0.1 and 0.04, the values the
        // other rows still hold.
        click("jCheckBoxIdenticalSectionLengths");
        click("jCheckBoxIdenticalBranches");
        assertEquals(0.1, model.getValueAt(5, 2));
        assertEquals(0.04, model.getValueAt(5, 1));
    }

    @Test
    void cellEditorTakesOnlyPositiveNumbers() throws Exception
    {
        JTable table = member(main, "jTableGeometry");
        assertTrue(table.editCellAt(2, 2));
        JTextField editor = (JTextField)table.getEditorComponent();
        for (String refused : new String[] {"0", "abc"})
        {
            editor.setText(refused);
            // A refused entry makes stopCellEditing return false, so the editor stays open and the
            // cell keeps its old value.
            assertFalse(table.getCellEditor().stopCellEditing());
            assertEquals(INVALID, status());
        }
        editor.setText("0.09");
        assertTrue(table.getCellEditor().stopCellEditing());
        // The value is read through Number, so the check holds whatever numeric type the model
        // stores.
        assertEquals(0.09, ((Number)table.getModel().getValueAt(2, 2)).doubleValue());
    }

    @Test
    void typedLettersAndSignsAreDropped() throws Exception
    {
        JTextField width = member(main, "numericFTFieldDistributorWidth");
        width.setText("");
        for (char c : "-1a.+2e5".toCharArray())
        {
            // The field's own key listeners run first; what they leave goes to its key-typed action.
            KeyEvent typed = new KeyEvent(width, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c);
            for (KeyListener listener : width.getKeyListeners())
            {
                listener.keyTyped(typed);
            }
            if (!typed.isConsumed())
            {
                // Only characters the listeners did not consume get inserted; from "-1a.+2e5" the
                // kept '1', '.', '2', '5' give 1.25.
                width.getKeymap().getDefaultAction().actionPerformed(new ActionEvent(width, ActionEvent.ACTION_PERFORMED, String.valueOf(c)));
            }
        }
        assertEquals("1.25", width.getText());
    }

    @Test
    void errorsBeforeARunHaveTheirOwnMessages() throws Throwable
    {
        type("jTextFieldProtocolFolder", folder.resolve("missing").toString());
        // initialize checks that the folder exists before it checks that the path is a directory,
        // so each case raises its own message.
        assertEquals("The selected protocol folder does not exist!", assertThrows(Exception.class, () -> call("initialize")).getMessage());
        type("jTextFieldProtocolFolder", Files.createFile(folder.resolve("file.txt")).toString());
        assertEquals("The selected protocol path does not point to a folder!", assertThrows(Exception.class, () -> call("initialize")).getMessage());
        type("jTextFieldProtocolFolder", folder.toString());
        // A 1st-section length of 0.07 is refused against the adjacent branch diameters, while
        // 0.082 below passes initialize.
        this.<JTable>member(main, "jTableGeometry").getModel().setValueAt(0.07, 4, 2);
        assertEquals("Length of the 1st section is too small compared to diameters of the adjacent branches! Please correct the input values.",
            assertThrows(Exception.class, () -> call("initialize")).getMessage());
        this.<JTable>member(main, "jTableGeometry").getModel().setValueAt(0.082, 4, 2);
        type("numericFTFieldDistributorWidth", "0.08");
        // With a distributor width of 0.08 initialize still succeeds, and the refusal comes only
        // from the incompressible solver.
        Object data = call("initialize");
        assertTrue(assertThrows(Exception.class, () -> call("computeIncompressible", data)).getMessage()
            .startsWith("Implemented algorithm cannot be used for the given geometry!"));
    }

    // RULES THE JOBS REST ON ............................................................

    @Test
    void solvedBranchFlowsAddUpToTheInletFlowAndGiveTheNonUniformity() throws Throwable
    {
        Object data = call("initialize");
        double heights[] = member(data, "heights");
        for (int i = 0; i <= 20; i++)
        {
            // Heights fall linearly from 0.3 at index 0 to 0.1 at index 20, so the branches see
            // unequal flows and max exceeds min.
            heights[i] = 0.3 - 0.01 * i;
        }
        for (String solver : new String[] {"computeIncompressible", "computeCompressible"})
        {
            Object result = call(solver, data);
            double flows[] = member(result, "latFlows");
            double sum = 0, min = Double.MAX_VALUE, max = 0;
            for (int i = 1; i <= 20; i++)
            {
                sum += flows[i];
                min = Math.min(min, flows[i]);
                max = Math.max(max, flows[i]);
            }
            double inlet = member(data, solver.equals("computeIncompressible") ? "volFlowRate" : "massFlowRate");
            // Branch flows at indices 1 to 20 must add up to the inlet flow, volumetric or mass
            // depending on the solver, within a relative tolerance of 1e-9.
            assertEquals(inlet, sum, inlet * 1e-9);
            assertTrue(max > min);
            // Non-uniformity is 100·(1 − min/max); for example min 0.002 and max 0.003 give about
            // 33.33 %.
            assertEquals(100 * (1 - min / max), (double)member(result, "nonUnif"), 1e-9);
        }
    }

    @Test
    void sweepRunsWhenTheInletStartsBelowTheEnd() throws Exception
    {
        // Here the inlet starts at 0.105, below the end height of 0.3, and the run must still
        // reach the end marker of the protocol.
        assertEquals("Evaluation finished...", optimize("0.105", "0.1", "0.3", "0.05"));
        assertTrue(read("Protocol (").endsWith("END OF FILE"));
    }

}
