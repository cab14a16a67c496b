/*
 * Desktop Swing tool that searches for the height profile of a flat distributor channel, feeding a
 * row of branch pipes, that gives the most even split of flow between the branches. initialize()
 * reads the form fields and the geometry table into an InitialData object.
 * distributorOptimization() then names a timestamped protocol file and CSV file and starts
 * DistributorOptimizationWorker, which sweeps straight-line profiles from inlet height to end
 * height in 1 mm steps and evaluates each one with computeIncompressible or computeCompressible.
 * Each evaluation iterates the branch flows until they settle and returns a Result with its
 * non-uniformity; the smallest value seen is kept and written to both files. The worker, the
 * Cancel button and the window listener share the static optimization and optimizationInProgress
 * fields, and the inputs stay disabled from the Optimize click until done() runs on the event
 * thread.
 */
package brilario;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Builds and owns the whole form. Field initializers create the widgets, and the constructor lays
 * them out and wires their listeners. createAndShowGUI makes one instance and puts its panel into
 * the frame.
 */
public class Main
{

    // NUMERICAL FORMATS
    private static final Locale DESIRED_LOCALE = Locale.UK;
    /**
     * The four formats are shared objects. Several NumericFTField instances wrap the same one, and
     * each NumericFTField constructor applies a pattern and fraction digits to it, so a later
     * setting replaces an earlier one for every field using it. Field initializers run before the
     * constructor body, which sets the fraction digits once more.
     */
    private NumberFormat integerFormat = NumberFormat.getNumberInstance(DESIRED_LOCALE);
    private NumberFormat threeDecimalsFormat = NumberFormat.getNumberInstance(DESIRED_LOCALE);
    private NumberFormat sixDecimalsFormat = NumberFormat.getNumberInstance(DESIRED_LOCALE);
    private NumberFormat nineDecimalsFormat = NumberFormat.getNumberInstance(DESIRED_LOCALE);

    // GUI DEFINITION
    private ArrayList<JComponent> inputComponents = new ArrayList<>();
    private JPanel mainPanel = new JPanel();
    private JPanel jPanelGeometry = new JPanel();
    private JLabel jLabelIdenticalSectionLengths = new JLabel("Identical section lengths:");
    private JCheckBox jCheckBoxIdenticalSectionLengths = new JCheckBox("", true);
    private JLabel jLabelIdenticalBranches = new JLabel("Identical branches:");
    private JCheckBox jCheckBoxIdenticalBranches = new JCheckBox("", true);
    private JLabel jLabelNumberOfBranches = new JLabel("Number of branches [-]:");
    /**
     * Purpose code 0 gives this field an integer verifier capped at 5000 branches. When focus
     * leaves the field, the verifier also grows or shrinks the geometry table to branches + 1
     * rows, so the default 20 yields 21 rows.
     */
    private NumericFTField numericFTFieldNumberOfBranches = new NumericFTField(integerFormat, 0, 20, 0);
    private JLabel jLabelDistributorWidth = new JLabel("Distributor width [m]:");
    /**
     * Three decimals with purpose code 2 install the plain verifier, which accepts only decimals
     * above zero. All height and width inputs are in metres and reach InitialData through
     * initialize().
     */
    private NumericFTField numericFTFieldDistributorWidth = new NumericFTField(threeDecimalsFormat, 3, 0.169, 2);
    private JLabel jLabelInitialInletHeight = new JLabel("Initial inlet height [m]:");
    private NumericFTField numericFTFieldInitialInletHeight = new NumericFTField(threeDecimalsFormat, 3, 0.3, 2);
    private JLabel jLabelMinimumInletHeight = new JLabel("Minimum inlet height [m]:");
    private NumericFTField numericFTFieldMinimumInletHeight = new NumericFTField(threeDecimalsFormat, 3, 0.1, 2);
    private JLabel jLabelInitialEndHeight = new JLabel("Initial end height [m]:");
    private NumericFTField numericFTFieldInitialEndHeight = new NumericFTField(threeDecimalsFormat, 3, 0.3, 2);
    private JLabel jLabelMinimumEndHeight = new JLabel("Minimum end height [m]:");
    private NumericFTField numericFTFieldMinimumEndHeight = new NumericFTField(threeDecimalsFormat, 3, 0.05, 2);
    private JTable jTableGeometry;
    private JScrollPane jScrollPaneGeometry;
    private JPanel jPanelFluid = new JPanel();
    private JLabel jLabelAssumeCompressibleFlow = new JLabel("Assume compressible flow:");
    private JCheckBox jCheckBoxAssumeCompressibleFlow = new JCheckBox("", false);
    private JLabel jLabelInletDensity = new JLabel("Inlet density [kg/m^3]:");
    /**
     * Density is also the factor the compressible checkbox uses to convert the flow-rate field
     * between volumetric and mass units, for example 990 × 0.055 = 54.45 kg/s.
     */
    private NumericFTField numericFTFieldDensity = new NumericFTField(threeDecimalsFormat, 3, 990, 2);
    private JLabel jLabelDynamicViscosity = new JLabel("Dynamic viscosity [Pa.s]:");
    private NumericFTField numericFTFieldDynamicViscosity = new NumericFTField(nineDecimalsFormat, 9, 0.0006001, 2);
    private JLabel jLabelHeatCapacityRatio = new JLabel("Heat capacity ratio [-]:");
    private NumericFTField numericFTFieldHeatCapacityRatio = new NumericFTField(threeDecimalsFormat, 3, 1.4, 2);
    private JLabel jLabelFlowRate = new JLabel("Volumetric flow-rate [m^3/s]:");
    /**
     * This one field holds either a volumetric rate or a mass rate, depending on the compressible
     * checkbox. That checkbox's listener switches the field's label, formatter and value.
     */
    private NumericFTField numericFTFieldFlowRate = new NumericFTField(sixDecimalsFormat, 6, 0.055, 2);
    private JLabel jLabelInletPressure = new JLabel("Inlet pressure [Pa]:");
    /**
     * Zero decimals with a purpose code other than 0 or 1 give an integer verifier with no upper
     * limit, so a fractional pressure is refused when focus leaves the field.
     */
    private NumericFTField numericFTFieldInletPressure = new NumericFTField(integerFormat, 0, 935000, 2);
    private JPanel jPanelMiscellaneous = new JPanel();
    private JLabel jLabelInnerDistributorRoughness = new JLabel("Inner distributor roughness [m]:");
    private NumericFTField numericFTFieldInnerDistributorRoughness = new NumericFTField(sixDecimalsFormat, 6, 0.00015, 2);
    private JLabel jLabelNumericTolerance = new JLabel("Numeric tolerance [-]:");
    /**
     * Passed as the step tolerance to both Newton solvers of the compressible model. The
     * incompressible model uses only its own fixed 0.01 % convergence test.
     */
    private NumericFTField numericFTFieldNumericTolerance = new NumericFTField(nineDecimalsFormat, 9, 0.000000001, 2);
    private JPanel jPanelControls = new JPanel();
    private JButton jButtonOptimize = new JButton("Optimize!");
    private JLabel jLabelProtocolFolder = new JLabel("Protocol folder:");
    /**
     * Starts as the user's home directory. initialize() refuses to run if this text does not name
     * an existing directory.
     */
    private JTextField jTextFieldProtocolFolder = new JTextField(System.getProperty("user.home"));
    private JButton jButtonBrowse = new JButton("Browse");
    /**
     * Read once, by initialize(). A full report writes every evaluated shape to the protocol; a
     * brief one writes only the shapes that improve on the best so far.
     */
    private JCheckBox jCheckBoxFullReport = new JCheckBox("Write full report instead of a brief one", false);
    private JPanel jPanelStatusBar = new JPanel(new GridBagLayout());
    private JSeparator jSeparatorSB = new JSeparator();
    private JLabel jLabelSBMessage = new JLabel("Ready...");
    private JPanel jPanelSBMessageBg = new JPanel(new GridBagLayout());
    /**
     * Hidden except during a run. Its range of 0 to 100 matches the progress values the worker
     * publishes.
     */
    private JProgressBar jProgressBarSB = new JProgressBar();
    private JButton jButtonCancel = new JButton("Cancel");
    /**
     * Clears the status message five seconds after showInfo starts it. hideInfo stops this
     * repeating Swing timer, so it fires at most once per message.
     */
    private Timer timer = new Timer(5000, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent evt)
        {
            hideInfo();
        }
    });
    /**
     * The constructor configures it to show directories only, and the Browse button opens it.
     */
    private JFileChooser folderChooser = new JFileChooser();

    // GENERAL DEFINITIONS
    private static final char DECIMAL_SEPARATOR = new DecimalFormatSymbols(DESIRED_LOCALE).getDecimalSeparator();
    /**
     * True only while doInBackground runs, from its first steps until its finally block. The
     * Cancel button and the window-closing listener test it before cancelling.
     */
    private static boolean optimizationInProgress = false;

    // CLASS INNER CLASSES
    class DistributorOptimizationWorker extends SwingWorker<Result,Result>
    {

        //INPUT VARIABLES
        InitialData data;
        /**
         * When true, the worker uses computeCompressible, mass flow-rate wording in the protocol
         * and a mass-flow header in the CSV.
         */
        boolean compressible;
        /**
         * distributorOptimization builds both paths from the same time stamp. Both files are
         * deleted if the run is cancelled or fails.
         */
        String protocolPath;
        String csvPath;
        //FILE OPERATIONS ..............................................................................................
        BufferedWriter report = null;
        /**
         * Opened in doInBackground and closed in its finally block. They are fields so that the
         * finally block can close whatever was opened before an exception.
         */
        BufferedWriter csv = null;
        //RESULT
        Result bestResult;
        /**
         * Empty means no error. The catch block fills it only when the run was not cancelled, and
         * both finally and done() test its length to tell a failure from a normal end.
         */
        String errMsg = "";

        /**
         * Stores the inputs as given. The sweep overwrites initData.heights for every shape, so
         * the caller must not rely on that array during the run.
         */
        DistributorOptimizationWorker(InitialData initData,
                                      boolean assumeCompressibility,
                                      String protocolFilePath,
                                      String csvFilePath)
        {

            data = initData;
            compressible = assumeCompressibility;
            protocolPath = protocolFilePath;
            csvPath = csvFilePath;

        }

        /**
         * Runs on a background thread. It sweeps inlet and end heights, evaluates each linear
         * profile and keeps the profile with the smallest non-uniformity. Progress goes out
         * through setProgress, and the listener added in distributorOptimization forwards it to
         * the status-bar progress bar. The method returns bestResult both normally and after an
         * exception; failures are reported through errMsg instead of being thrown.
         */
        @Override
        public Result doInBackground()
        {

            try
            {

                //PREPARES INITIALIZES AND OPENS FILES ...............................................
                bestResult = new Result(data.heights, compressible);
                optimizationInProgress = true;
                FileWriter fWriter = null;
                FileWriter csvWriter = null;
                // Ten million percent lies far above the at most 100 % that non-negative branch
                // flows can produce, so the first shape with a finite result replaces this start
                // value.
                bestResult.nonUnif = 10000000;
                double hML = data.initialLeftHgt, hMR;
                int i, cnt = 0;
                // Both output files are created here. An I/O failure is caught below, sets errMsg
                // and leads to deletion of whatever was created.
                fWriter = new FileWriter(protocolPath);
                report = new BufferedWriter(fWriter);
                csvWriter = new FileWriter(csvPath);
                csv = new BufferedWriter(csvWriter);
                //COMPUTES TOTAL NUMBER OF COMBINATIONS FOR PROGRESS CALCULATIONS
                double totalCnt = (Math.max(0, data.initialLeftHgt - data.initialRightHgt) / data.hStep) * ((data.initialRightHgt - data.minRightHgt) / data.hStep);
                // totalCnt is an estimate of the number of evaluated shapes. It is used only for
                // the progress bar, and the cap before setProgress keeps any error in it from
                // ending the bar early. No term counts fewer than zero shapes, as a negative
                // total would make setProgress refuse its value and end the run with an error.
                for (i = 0; i <= (data.initialRightHgt - data.minLeftHgt) / data.hStep; i++)
                {
                    // Worked example with the default inputs: initial heights 0.3 m, minimum inlet
                    // 0.1 m, minimum end 0.05 m and 1 mm steps. The first term is 0, and each loop
                    // term is about 250 − i for i up to about 200. The estimate is therefore a
                    // little over 30,000, while the sweep actually evaluates about 30,350 shapes.
                    totalCnt += Math.max(0, (data.initialRightHgt - data.minRightHgt) / data.hStep - i);
                }
                //PROTOCOL HEAD ..................................................................................
                writeToFile(report, "================================================================", true);
                writeToFile(report, " INPUT VALUES", true);
                writeToFile(report, "================================================================", true);
                writeToFile(report, "Number of branches: " + data.numLatChnls, true);
                writeToFile(report, "Distributor width [m]: " + data.width, true);
                writeToFile(report, "Pipe diameters [m]: ", true);
                // Diameters are stored from index 1, one per branch; initialize() leaves index 0
                // unfilled.
                for (i = 1; i <= data.numLatChnls; i++)
                {
                    writeToFile(report, "   d[" + i + "] = " + data.diamLatChnl[i], true);
                }
                writeToFile(report, "Section lengths [m]: ", true);
                // Lengths run from index 0, the inlet section ahead of the first branch, to index
                // n, the end section after the last branch.
                for (i = 0; i <= data.numLatChnls; i++)
                {
                    writeToFile(report, "   l[" + i + "] = " + data.lengths[i], true);
                }
                // Only the rate the user typed is reported; initialize() derives the other one
                // from density.
                if (compressible)
                {
                    writeToFile(report, "Mass flow-rate [kg/s]: " + data.massFlowRate, true);
                } else
                {
                    writeToFile(report, "Volumetric flow-rate [m^3/s]: " + data.volFlowRate, true);
                }
                writeToFile(report, "Inlet pressure [Pa]: " + data.inletPressure, true);
                writeToFile(report, "Inner distributor roughness [m]: " + data.roughness, true);
                writeToFile(report, "Dynamic viscosity [Pa.s]: " + data.dynamicViscosity, true);
                writeToFile(report, "Inlet density [kg/m^3]: " + data.density, true);
                if (compressible)
                {
                    writeToFile(report, "Compressible flow was assumed.", true);
                } else
                {
                    writeToFile(report, "Compressible flow was not assumed.", true);
                }
                writeToFile(report, "", true);
                writeToFile(report, "================================================================", true);
                if (data.fullReport)
                {
                    writeToFile(report, " RESULTS (full report)", true);
                } else
                {
                    writeToFile(report, " RESULTS (brief report)", true);
                }
                writeToFile(report, "================================================================", true);
                //TABLE HEAD .........................................................................................
                if (compressible)
                {
                    // The CSV gets one header line. Each time a new best shape appears, a block of
                    // branches + 1 semicolon-separated rows follows, so the last block in the file
                    // belongs to the optimum.
                    writeToFile(csv, "i;MassDischargeFlowRate[i];PressureLeft[i];PressureRight[i];HeightMidSection[i];Length[i]", true);
                } else
                {
                    writeToFile(csv, "i;VolumetricDischargeFlowRate[i];PressureLeft[i];PressureRight[i];HeightMidSection[i];Length[i]", true);
                }
                //PERFORMS SHAPE OPTIMIZATION ......................................................................
                for (; hML >= data.minLeftHgt - data.hStep / 2 && !isCancelled(); hML -= data.hStep)
                {
                    // The inlet height runs from its initial value down to its minimum in hStep (1
                    // mm) steps. The end height starts at the smaller of the initial end height
                    // and the current inlet height, so no shape has its end higher than its inlet.
                    // With the defaults the inlet takes 201 values, from 0.300 to 0.100 m. Both
                    // loops allow half a step below the minimum, so rounding drift from the
                    // repeated subtraction cannot skip the minimum itself.
                    // isCancelled is tested only in this outer condition, so a cancel takes effect
                    // after the current inlet height has been finished.
                    if (hML >= data.initialRightHgt)
                    {
                        hMR = data.initialRightHgt;
                    } else
                    {
                        hMR = hML;
                    }
                    for (; hMR >= data.minRightHgt - data.hStep / 2; hMR -= data.hStep)
                    {

                        //EVALUATES ACTUAL CASE .....................................................................
                        for (i = 0; i <= data.numLatChnls; i++)
                        {
                            // Builds a straight profile between the two end heights, and the cast
                            // keeps i / n from being integer division. With 20 branches, hML = 0.3
                            // and hMR = 0.1, heights[10] = 0.3 + 0.5 × (−0.2) = 0.2 m. The array
                            // belongs to data and is rewritten for every shape, which is why
                            // Result keeps its own copy.
                            data.heights[i] = hML + (double)i / data.numLatChnls * (hMR - hML);
                        }
                        Result res = null;
                        if (compressible)
                        {
                            // An exception from either model, such as a rejected geometry or a
                            // failure to converge, leaves both loops. It ends the whole sweep
                            // through the catch block below, and both files are then deleted.
                            res = computeCompressible(data);
                        } else
                        {
                            res = computeIncompressible(data);
                        }
                        if (res == null)
                        {
                            throw new Exception("A null result has been obtained!");
                        }
                        //WRITES TO PROTOCOL .......................................................................
                        if (data.fullReport || res.nonUnif < bestResult.nonUnif)
                        {
                            // In a brief report this block appears only for a shape that beats the
                            // best so far. Because the test is strict, a later shape with an equal
                            // value is neither reported nor kept.
                            writeToFile(report, "", true);
                            writeToFile(report, " Inlet height = " + hML + " m  -->  End height = " + hMR + " m", true);
                            writeToFile(report, "----------------------------------------------------------------", true);
                            writeToFile(report, " Average pressure drop [Pa]: " + res.avgPressDrop, true);
                            writeToFile(report, " Non-uniformity [%]: " + res.nonUnif, true);
                            for (i = 1; i <= data.numLatChnls; i++)
                            {
                                if (compressible)
                                {
                                    writeToFile(report, " Mass flow-rate, " + ith(i) + " branch [kg/s]: " + res.latFlows[i], true);
                                } else
                                {
                                    writeToFile(report, " Volumetric flow-rate, " + ith(i) + " branch [m^3/s]: " + res.latFlows[i], true);
                                }
                            }
                        }
                        //CHECKS IF THE CURRENT CASE IS BEST SO FAR .................................................
                        if (res.nonUnif < bestResult.nonUnif)
                        {

                            //SAVES THE BEST RESULT ..................................................................
                            bestResult.nonUnif = res.nonUnif;
                            // res is discarded after this pass and holds its own copy of the
                            // heights. bestResult can therefore take over its arrays by reference
                            // without a later shape changing them.
                            bestResult.heights = res.heights;
                            bestResult.latFlows = res.latFlows;
                            bestResult.avgPressDrop = res.avgPressDrop;
                            //WRITES TABLE ENTRY .....................................
                            writeToFile(csv, "0;0;0;0;" + res.heights[0] + ";" + data.lengths[0], true);
                            for (i = 1; i <= data.numLatChnls; i++)
                            {
                                writeToFile(csv, i + ";" + res.latFlows[i] + ";" + res.pressLeft[i] + ";" + res.pressRight[i] + ";" + res.heights[i] + ";" + data.lengths[i], true);
                            }
                        }
                        cnt++;
                        // 100 * cnt is integer arithmetic before the division by the double
                        // estimate. For example, cnt = 15,075 of an estimated 30,150 gives 50.
                        int actualProgress = (int)Math.floor(100 * cnt / totalCnt);
                        // Values of 100 or more are held back until the sweep ends, because the
                        // estimate can undercount and setProgress accepts only 0 to 100.
                        if (actualProgress < 100)
                        {
                            setProgress(actualProgress);
                        }

                    }
                    // Flushing after each inlet height lets the protocol grow on disk during a
                    // long run.
                    report.flush();
                }
                // Also reached when a cancellation ends the outer loop. The protocol tail is still
                // written, but the finally block then deletes both files.
                setProgress(100);
                //WRITES OPTIMUM VALUES ...................................................................
                if (data.fullReport)
                {
                    writeToFile(report, "", true);
                    writeToFile(report, "================================================================", true);
                    writeToFile(report, " OPTIMUM SHAPE:", true);
                    writeToFile(report, "    Heights in the middle of sections:", true);
                    for (i = 0; i <= data.numLatChnls; i++)
                    {
                        writeToFile(report, "      hM[" + i + "] [m] = " + bestResult.heights[i], true);
                    }
                    writeToFile(report, " Average pressure drop [Pa]: " + bestResult.avgPressDrop, true);
                    writeToFile(report, " Non-uniformity [%]: " + bestResult.nonUnif, true);
                    for (i = 1; i <= data.numLatChnls; i++)
                    {
                        if (compressible)
                        {
                            writeToFile(report, " Mass flow-rate, " + ith(i) + " branch [kg/s]: " + bestResult.latFlows[i], true);
                        } else
                        {
                            writeToFile(report, " Volumetric flow-rate, " + ith(i) + " branch [m^3/s]: " + bestResult.latFlows[i], true);
                        }
                    }
                    writeToFile(report, "================================================================", true);
                }
                writeToFile(report, "", true);
                // The final line gets no line separator.
                writeToFile(report, "END OF FILE", false);
                //WRITE BUFFERS TO FILE........................................................................
                report.flush();
                csv.flush();
            }
            catch (Exception e)
            {

                // errMsg stays empty when the run was cancelled, so done() reports a cancellation
                // instead of an error message.
                if (!isCancelled())
                {
                    errMsg = e.getMessage();
                }
                // The finally block runs before this return takes effect, so the files are closed
                // and, with errMsg set, deleted.
                return bestResult;

            }
            finally
            {

                //RESETS THE PROGRESS FLAG .......................................................................
                optimizationInProgress = false;
                //CLOSES FILES .................
                try
                {
                    // Exceptions from closing are ignored so the deletion step below still runs.
                    if (report != null)
                    {
                        report.close();
                    }
                    if (csv != null)
                    {
                        csv.close();
                    }
                }
                catch (Exception ex)
                {
                }
                //CHECKS IF ERROR HAS OCCURED OR PROCESS WAS CANCELLED ........
                if (isCancelled() || errMsg.length() > 0)
                {
                    try
                    {
                        // On cancellation or error both output files are deleted, so such a run
                        // leaves no protocol or CSV behind; a failed delete is ignored.
                        File protocolFile = new File(protocolPath);
                        protocolFile.delete();
                    }
                    catch (Exception ex)
                    {
                    }
                    try
                    {
                        File csvFile = new File(csvPath);
                        csvFile.delete();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }

            //RETURNS FINAL RESULT ................................................................................
            return bestResult;

        }

        /**
         * Runs on the event thread after doInBackground returns. It hides the progress bar and the
         * Cancel button, unlocks the inputs, and reports cancellation, success or the error text.
         * It does not read the returned Result; the optimum reaches the user only through the two
         * files.
         */
        @Override
        protected void done()
        {

            jProgressBarSB.setVisible(false);
            jButtonCancel.setVisible(false);
            enableInputComponents(true);
            if (isCancelled())
            {
                showInfo("Evaluation cancelled by user...", false, false);
            } else if (errMsg.length() == 0)
            {
                showInfo("Evaluation finished...", false, false);
            } else
            {
                hideInfo();
                // getFrames()[0] is the frame created in createAndShowGUI, so the dialog carries
                // the window title.
                showMessageBox("An error has occurred during evaluation:\n" + errMsg, JFrame.getFrames()[0].getTitle(), JOptionPane.ERROR_MESSAGE);
            }

        }

    }
    /**
     * distributorOptimization replaces it for each run, and the window-closing listener clears it.
     * The Cancel button and the window listener read it to cancel the run in progress.
     */
    private static DistributorOptimizationWorker optimization = null;

    // CLASS INNER CLASSES
    private class NarrowOptionPane extends JOptionPane
    {

        @Override
        public int getMaxCharactersPerLineCount()
        {
            // JOptionPane wraps plain string messages at this many characters per line, so long
            // error texts are split over several lines in the dialog.
            return 100;
        }

    }

    /**
     * Outcome of evaluating one profile. All arrays have branches + 1 entries indexed like the
     * geometry: a height per section, and for each branch i the flow leaving it and the pressures
     * just before and after it. pressRight[0] holds the inlet pressure.
     */
    private class Result
    {

        int numLatChnls;
        double heights[];
        double latFlows[];
        double pressLeft[];
        double pressRight[];
        /**
         * Average over the branches of inlet pressure minus the mean static pressure around the
         * branch, plus the discharge dynamic-pressure term, in pascals.
         */
        double avgPressDrop;
        /**
         * Defined as 100 × (1 − smallest branch flow / largest branch flow); 0 means every branch
         * carries the same flow.
         */
        double nonUnif;
        boolean massFlows;

        /**
         * Creates zeroed arrays of n + 1 entries for n branches.
         */
        Result(int n, boolean mFlows)
        {

            numLatChnls = n;
            heights = new double[n + 1];
            latFlows = new double[n + 1];
            pressLeft = new double[n + 1];
            pressRight = new double[n + 1];
            avgPressDrop = 0;
            nonUnif = 0;
            massFlows = mFlows;

        }

        /**
         * Keeps a copy of the given array, so heights stays as it was when the shape was
         * evaluated even though the sweep rewrites the caller's array for every shape.
         */
        Result(double hghts[], boolean mFlows)
        {

            // n comes from the array length, so a heights array of 21 entries means 20 branches.
            numLatChnls = hghts.length - 1;
            heights = hghts.clone();
            latFlows = new double[hghts.length];
            pressLeft = new double[hghts.length];
            pressRight = new double[hghts.length];
            avgPressDrop = 0;
            nonUnif = 0;
            massFlows = mFlows;

        }

    }

    /**
     * Plain container of every input for one run. initialize() fills it field by field, and the
     * worker and both models read it. The 'left' fields refer to the inlet end and the 'right'
     * fields to the far end, as the inputs they are read from show.
     */
    private class InitialData
    {

        boolean fullReport;
        int numLatChnls;
        double volFlowRate;
        double massFlowRate;
        double diamLatChnl[];
        double width;
        double lengths[];
        double inletPressure;
        double roughness;
        double dynamicViscosity;
        double density;
        double heights[];
        double minLeftHgt;
        double minRightHgt;
        double hStep;
        double initialLeftHgt;
        double initialRightHgt;
        double heatCapacityRatio;
        double tolerance;

        /**
         * Sizes the arrays for n branches and sets a tolerance of 1e-6. initialize() replaces
         * diamLatChnl with an array of n + 1 entries so that branch numbers index it directly, and
         * overwrites the tolerance from the form.
         */
        InitialData(int n)
        {

            fullReport = false;
            numLatChnls = n;
            volFlowRate = 0;
            massFlowRate = 0;
            diamLatChnl = new double[n];
            width = 0;
            lengths = new double[n + 1];
            inletPressure = 0;
            roughness = 0;
            dynamicViscosity = 0;
            density = 0;
            heights = new double[n + 1];
            minLeftHgt = 0;
            minRightHgt = 0;
            hStep = 0;
            initialLeftHgt = 0;
            initialRightHgt = 0;
            heatCapacityRatio = 0;
            tolerance = 0.000001;

        }

        /**
         * Stores every value and array exactly as passed, without copying the arrays.
         */
        InitialData(boolean allResults, int n, double volFR, double massFR, double d[], double b, double l[], double pR0,
                    double epsilon, double eta, double rho, double hM[], double hMLMin, double hMRMin, double step,
                    double hMLDef, double hMRDef, double gamma, double tol)
        {

            fullReport = allResults;
            numLatChnls = n;
            volFlowRate = volFR;
            massFlowRate = massFR;
            diamLatChnl = d;
            width = b;
            lengths = l;
            inletPressure = pR0;
            roughness = epsilon;
            dynamicViscosity = eta;
            density = rho;
            heights = hM;
            minLeftHgt = hMLMin;
            minRightHgt = hMRMin;
            hStep = step;
            initialLeftHgt = hMLDef;
            initialRightHgt = hMRDef;
            heatCapacityRatio = gamma;
            tolerance = tol;

        }

    }

    // APPLICATION METHODS
    private void showMessageBox(Object message, String msgDialogTitle, int messageType)
    {

        try
        {
            // Builds a modal message dialog over the main panel and beeps first for errors and
            // warnings; setVisible blocks until the user closes it. If building the dialog fails,
            // the message is replaced by a highlighted notice in the status bar.
            NarrowOptionPane msgDialog = new NarrowOptionPane();
            msgDialog.setMessage(message);
            msgDialog.setMessageType(messageType);
            if (messageType == JOptionPane.ERROR_MESSAGE || messageType == JOptionPane.WARNING_MESSAGE)
            {
                Toolkit.getDefaultToolkit().beep();
            }
            msgDialog.createDialog(mainPanel, msgDialogTitle).setVisible(true);
        }
        catch (Exception e)
        {
            showInfo("An error occurred during message creation! Messagebox could not be shown.", true, false);
        }

    }

    /**
     * Parses the field's current text, committed or not, through the field's own formatter, so
     * '0.169' gives 0.169 and '20' gives 20.0. Text the formatter cannot parse throws a
     * ParseException, which reaches the caller unchanged. A NumberFormatException is reworded into
     * a message for the user.
     */
    private double getInputValue(NumericFTField field) throws Exception
    {

        JFormattedTextField.AbstractFormatter formatter = field.getFormatter();
        if (formatter != null)
        {
            String text = field.getText();
            try
            {
                return Double.parseDouble(formatter.stringToValue(text).toString());
            }
            catch (NumberFormatException eGetValue)
            {
                throw new Exception("Input value \"" + field.getText() + "\" is not a number! Please correct it.");
            }
        } else
        {
            throw new Exception("Formatter of a text field is null!");
        }

    }

    // shows only folders in the chooser
    private class DirectoryFileFilter extends FileFilter
    {

        @Override
        public boolean accept(File f)
        {
            return f.isDirectory();
        }

        @Override
        public String getDescription()
        {
            return "Folders only";
        }
    }

    // CLASS INNER CLASSES
    private class NumberFormatRenderer extends DefaultTableCellRenderer
    {

        /**
         * Formats each non-null cell value with the given number format.
         */
        private Format formatter;

        public NumberFormatRenderer(Format formatter)
        {
            // A null format is refused at construction, so setValue can format without checking.
            if (formatter == null)
            {
                throw new NullPointerException();
            }
            this.formatter = formatter;
        }

        @Override
        protected void setValue(Object obj)
        {
            // A null cell, which is the inlet row's diameter, is drawn blank.
            setText((obj == null) ? "" : formatter.format(obj));
        }

    }

    /**
     * Holds the geometry as one Object[3] row per section: row number, branch pipe diameter and
     * section length. Row 0 is the inlet section and has no diameter. Rows 1 to n each pair branch
     * i with the section that follows it.
     */
    private class GeometryTableModel extends AbstractTableModel
    {

        private String[] columnNames =
        {
            "No.", "Pipe diameter [m]", "Section length [m]"
        };
        /**
         * Raw list whose elements are the Object[3] rows.
         */
        private ArrayList data = new ArrayList();

        @Override
        public int getColumnCount()
        {
            return columnNames.length;
        }

        @Override
        public int getRowCount()
        {
            return data.size();
        }

        public void addRow(Object row[])
        {
            data.add(row);
            fireTableDataChanged();
        }
        
        /**
         * Drops rows from the end. A count of 0 changes nothing but still fires a full
         * data-changed event.
         */
        public void removeLastNRows(int n)
        {
            for (int i=0; i<n; i++)
            {
                data.remove(data.size()-1);
            }
            fireTableDataChanged();
        }

        /**
         * Appends all rows at once with a single change event.
         */
        public void addRowList(List rowList)
        {
            data.addAll(rowList);
            fireTableDataChanged();
        }

        @Override
        public String getColumnName(int col)
        {
            return columnNames[col];
        }

        @Override
        public Object getValueAt(int row, int col)
        {
            if (row < data.size() && col < columnNames.length)
            {
                Object dataRow[] = (Object[])data.get(row);
                return dataRow[col];
            }
            return null;
        }

        @Override
        public Class getColumnClass(int c)
        {
            // Probes row 1 because row 0's diameter is null. With no branch rows the probe returns
            // null and the column is treated as text.
            if (getValueAt(1, c) != null)
            {
                return getValueAt(1, c).getClass();
            }
            return String.class;
        }

        @Override
        public boolean isCellEditable(int row, int col)
        {
            // Row numbers and the inlet row's missing diameter are read-only; every other cell can
            // be edited.
            if ((row == 0 && col == 1) || col == 0)
            {
                return false;
            }
            return true;
        }

        @Override
        public void setValueAt(Object value, int row, int col)
        {
            if (row < data.size() && col < columnNames.length)
            {
                Object dataRow[] = (Object[])data.get(row);
                dataRow[col] = value;
                // The cell-updated event carries the row and column, which lets
                // GeometryTableModelListener spread the value to the other rows.
                fireTableCellUpdated(row, col);
            }
        }

        // CLASS INNER CLASSES
        class GeometryTableModelListener implements TableModelListener
        {

            @Override
            public void tableChanged(TableModelEvent e)
            {

                // A full data-changed event reports row 0 and the ALL_COLUMNS column. Row
                // additions, row removals and the constructor's event therefore never match the
                // column tests below.
                int row = e.getFirstRow();
                if (row != TableModelEvent.HEADER_ROW)
                {
                    
                    int col = e.getColumn();
                    // EQUALIZES PIPE DIAMETERS
                    if (jCheckBoxIdenticalBranches.isSelected() && col == 1)
                    {
                        // Writes the edited diameter straight into every branch row's array
                        // instead of calling setValueAt. No further events fire, so this listener
                        // does not run again, and repaint shows the copied values. Row 0 is
                        // skipped because the inlet has no diameter.
                        Object val = jTableGeometry.getModel().getValueAt(row, col);
                        Object dataRow[];
                        int rowCnt = jTableGeometry.getModel().getRowCount();
                        for (int i = 1; i < rowCnt; i++)
                        {
                            dataRow = (Object[])data.get(i);
                            dataRow[col] = val;
                        }
                        jTableGeometry.repaint();
                    }
                    // EQUALIZES SECTION LENGTHS
                    if (jCheckBoxIdenticalSectionLengths.isSelected() && col == 2)
                    {
                        // Lengths are copied to all rows, including row 0. With equal lengths, the
                        // inlet entry, which its tooltip describes as twice the real inlet part,
                        // matches the others.
                        Object val = jTableGeometry.getModel().getValueAt(row, col);
                        Object dataRow[];
                        int rowCnt = jTableGeometry.getModel().getRowCount();
                        for (int i = 0; i < rowCnt; i++)
                        {
                            dataRow = (Object[])data.get(i);
                            dataRow[col] = val;
                        }
                        jTableGeometry.repaint();
                    }
                }

            }

        }

        /**
         * Creates branches + 1 default rows with 0.036 m diameters and 0.082 m lengths. The
         * equalizing listener is attached only after the initial event, so building the table
         * copies nothing.
         */
        GeometryTableModel(int numberOfBranches)
        {

            Object row[];
            for (int i = 0; i <= numberOfBranches; i++)
            {
                row = new Object[3];
                if (i > 0)
                {
                    row[0] = i;
                    row[1] = 0.036;
                    row[2] = 0.082;
                } else
                {
                    row[0] = 0;
                    row[1] = null;
                    row[2] = 0.082;
                }
                data.add(row);
            }
            fireTableDataChanged();
            addTableModelListener(new GeometryTableModelListener());

        }

    }

    // CLASS INNER CLASSES
    private class NumericCellEditor extends AbstractCellEditor implements TableCellEditor
    {

        /**
         * Purpose code 1 gives a borderless field, a verifier that accepts decimals above zero,
         * and no initial value.
         */
        NumericFTField field = new NumericFTField(threeDecimalsFormat, 3, null, 1);

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col)
        {
            // Loads the cell value into the shared field each time editing starts. The paste
            // handler calls this with a null value, which clears the field before the paste.
            field.setValue(value);
            if (isSelected)
            {
                field.selectAll();
            }
            return field;
        }

        @Override
        public Object getCellEditorValue()
        {
            // Returns the field's committed value; stopCellEditing commits it from the text before
            // ending the edit.
            return field.getValue();
        }

        @Override
        public boolean stopCellEditing()
        {

            // Accepts the edit only when the raw text parses with Double.parseDouble to a value
            // above zero; it then commits, restores the normal border and ends editing. Otherwise
            // it marks the field red, shows a status notice and returns false. That keeps the
            // editor open and makes canPerformAction refuse the pending action.
            boolean valid = false;
            double val = 0;
            try
            {
                val = Double.parseDouble(field.getText());
                if (val > 0)
                {
                    valid = true;
                }
            }
            catch (Exception exc)
            {
            }
            if (valid)
            {
                try
                {
                    field.commitEdit();
                    field.postActionEvent();
                }
                catch (ParseException exc)
                {
                }
                field.setBorder(UIManager.getDefaults().getBorder("TextField.border"));
                hideInfo();
                return super.stopCellEditing();
            } else
            {
                showInfo("The entered value is invalid! Please correct it.", true, false);
                field.setBorder(BorderFactory.createLineBorder(Color.red));
                return false;
            }

        }

    }

    /**
     * True for characters that would insert text: not control characters, not CHAR_UNDEFINED, and
     * in an assigned Unicode block other than Specials. Keys such as Backspace therefore pass the
     * filter in processInput.
     */
    private boolean isPrintableChar(char c)
    {

        Character.UnicodeBlock b = Character.UnicodeBlock.of(c);
        return (!Character.isISOControl(c))
            && c != KeyEvent.CHAR_UNDEFINED
            && b != null
            && b != Character.UnicodeBlock.SPECIALS;

    }

    /**
     * Only digits and the locale's decimal point are allowed, so signs, exponents and grouping
     * separators cannot be typed or pasted into numeric inputs.
     */
    private boolean isAllowedChar(char c)
    {

        return Character.isDigit(c) || c == DECIMAL_SEPARATOR;

    }

    /**
     * Enables or disables a container and everything inside it. Every Swing component is itself a
     * Container, so the recursion reaches each leaf and the last setEnabled call on each level
     * covers it. The else branch handles AWT components that are not containers.
     */
    private void enableAll(Container container, boolean enable)
    {

        if (container != null)
        {
            Component[] components = container.getComponents();
            for (int i = 0; i < components.length; i++)
            {
                if (components[i] instanceof Container)
                {
                    enableAll((Container)components[i], enable);
                } else
                {
                    components[i].setEnabled(enable);
                }
            }
            container.setEnabled(enable);
        }

    }

    /**
     * Locks or unlocks the form. When locking, the table's selection is cleared and its colours
     * are set to the look and feel's disabled values, so the disabled table looks disabled;
     * unlocking restores the normal colours.
     */
    private void enableInputComponents(boolean enable)
    {

        // SPECIAL TABLE ......................................................
        if (enable)
        {
            jTableGeometry.setBackground(UIManager.getColor("Table.background"));
            jTableGeometry.setForeground(UIManager.getColor("Table.foreground"));
        } else
        {
            jTableGeometry.clearSelection();
            jTableGeometry.setBackground(UIManager.getColor("Table.disabledBackground"));
            jTableGeometry.setForeground(UIManager.getColor("Label.disabledForeground"));
        }
        // OTHER COMPONENTS ...................................................
        for (JComponent c : inputComponents)
        {
            if (c.getClass() == JScrollPane.class)
            {
                // The scroll pane is handled recursively so the table inside it is reached; other
                // recorded components are switched directly.
                enableAll(c, enable);
            } else
            {
                // The heat capacity ratio is used only by the compressible model.
                c.setEnabled(enable && (c != numericFTFieldHeatCapacityRatio || jCheckBoxAssumeCompressibleFlow.isSelected()));
            }
        }

    }

    private void processInput(KeyEvent e, JComponent component, boolean checkRepeatedActions, boolean transferFocusOnENTER)
    {

        // Shared key handler for the numeric fields and the table. With checkRepeatedActions true,
        // as on keyPressed, it moves focus on Enter when asked. It also takes over Ctrl+V and
        // Shift+Insert so that only clipboard text made of allowed characters is pasted. On
        // keyTyped and keyReleased it consumes printable characters that are not allowed, so they
        // never reach the text.
        char c = e.getKeyChar();
        if (checkRepeatedActions)
        {
            // ENTER .....................................
            if (transferFocusOnENTER && c == KeyEvent.VK_ENTER)
            {
                // VK_ENTER equals '\n', the key char that Enter reports, so comparing the char
                // works. Moving focus away makes the field's InputVerifier decide whether focus
                // may leave.
                component.transferFocus();
            }
            // PASTE-ACTION ...................................
            else if ((((e.getKeyCode() == KeyEvent.VK_V) && ((e.getModifiers() & KeyEvent.CTRL_MASK) != 0))
                || ((e.getKeyCode() == KeyEvent.VK_INSERT) && ((e.getModifiers() & KeyEvent.SHIFT_MASK) != 0))))
            {
                // The shortcut is consumed so the default paste does not also run.
                e.consume();
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                Transferable transferable = clipboard.getContents(null);
                if (transferable != null)
                {
                    try
                    {
                        // An empty clipboard offers no flavours and is ignored without a message.
                        if (transferable.getTransferDataFlavors().length > 0)
                        {
                            // A clipboard without a text flavour throws here, and the catch below
                            // turns that into a status-bar notice.
                            Object data = transferable.getTransferData(DataFlavor.stringFlavor);
                            if (data instanceof String)
                            {
                                boolean acceptableData = true;
                                for (int i = 0; i < ((String)data).length(); i++)
                                {
                                    char ch = ((String)data).charAt(i);
                                    if (!isAllowedChar(ch))
                                    {
                                        acceptableData = false;
                                        break;
                                    }
                                }
                                // PASTES TO A TABLE ................................................................
                                if (acceptableData)
                                {
                                    if (jTableGeometry.hasFocus())
                                    {
                                        // When the table has focus, the text goes into the
                                        // selected cell: editing starts there and the editor is
                                        // cleared before pasting. With no cell selected the row is
                                        // −1, editCellAt returns false, and the notice says the
                                        // cell is not editable.
                                        int row = jTableGeometry.getSelectedRow();
                                        int col = jTableGeometry.getSelectedColumn();
                                        boolean isEdit = jTableGeometry.editCellAt(row, col);
                                        if (isEdit)
                                        {
                                            // Both editable columns use NumericCellEditor, so the
                                            // editor component is a NumericFTField.
                                            NumericFTField cellEditor = (NumericFTField)jTableGeometry.getCellEditor().getTableCellEditorComponent(jTableGeometry, null, false, row, col);
                                            cellEditor.paste();
                                        } else
                                        {
                                            throw new Exception("the selected cell is not editable.");
                                        }
                                    }
                                    // PASTES TO A TEXTFIELD ...........................................................
                                    else
                                    {
                                        ((NumericFTField)component).paste();
                                    }
                                } else
                                {
                                    throw new Exception("clipboard contains illegal characters.");
                                }
                            } else
                            {
                                throw new Exception("clipboard contains data of another type than text.");
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        showInfo("Clipboard contents cannot be pasted! Reason: " + ex.getMessage(), true, false);
                    }
                }
            }
        } else
        {
            // Control keys pass through; only printable characters outside digits and the decimal
            // point are consumed.
            if (isPrintableChar(c) && !isAllowedChar(c))
            {
                e.consume();
            }
        }

    }

    // CLASS INNER CLASSES
    private class NumericTable extends JTable implements KeyListener
    {

        NumericTable(AbstractTableModel model)
        {
            super(model);
            // Registers itself as key listener so that typing in cells goes through the same
            // filter as the text fields.
            addKeyListener(this);
        }

        @Override
        public void keyTyped(KeyEvent e)
        {
            // Enter is not turned into a focus move here, which leaves the table's own Enter
            // handling in place.
            processInput(e, this, false, false);
        }

        @Override
        public void keyPressed(KeyEvent e)
        {
            processInput(e, this, true, false);
        }

        @Override
        public void keyReleased(KeyEvent e)
        {
            processInput(e, this, false, false);
        }

    }

    // CLASS INNER CLASSES
    private class NumericFTField extends JFormattedTextField implements KeyListener
    {

        /**
         * Tries plain integer parsing of the text first, then the formatter's parse of it. The
         * result must be above zero and, unless maxValue is −1, at most maxValue. For the branch
         * count, '25' passes while '0' and '5001' fail; text the formatter cannot parse leaves
         * isInteger false.
         */
        private boolean verifyInteger(JComponent component, int maxValue)
        {

            int val = 0;
            boolean isInteger = false;
            JFormattedTextField.AbstractFormatter formatter = ((NumericFTField)component).getFormatter();
            if (formatter != null)
            {
                String text = ((NumericFTField)component).getText();
                try
                {
                    val = Integer.parseInt(text);
                    isInteger = true;
                }
                catch (Exception eNotFormatted)
                {
                    try
                    {
                        val = Integer.parseInt(formatter.stringToValue(text).toString());
                        isInteger = true;
                    }
                    catch (Exception eFormatted)
                    {
                    }
                }
            }

            if (isInteger && val > 0)
            {
                if (maxValue != -1)
                {
                    if (val <= maxValue)
                    {
                        return true;
                    } else
                    {
                        return false;
                    }
                } else
                {
                    return true;
                }
            } else
            {
                return false;
            }

        }

        /**
         * Uses the same two-stage parse as verifyInteger for decimal text and accepts any value
         * above zero.
         */
        private boolean verifyDouble(JComponent component)
        {

            double val = 0;
            boolean isDouble = false;
            JFormattedTextField.AbstractFormatter formatter = ((NumericFTField)component).getFormatter();
            if (formatter != null)
            {
                String text = ((NumericFTField)component).getText();
                try
                {
                    val = Double.parseDouble(text);
                    isDouble = true;
                }
                catch (Exception eNotFormatted)
                {
                    try
                    {
                        val = Double.parseDouble(formatter.stringToValue(text).toString());
                        isDouble = true;
                    }
                    catch (Exception eFormatted)
                    {
                    }
                }
            }

            if (isDouble && val > 0)
            {
                return true;
            } else
            {
                return false;
            }

        }

        /**
         * The purpose code chooses the verifier: 0 for the branch count, 1 for a table cell
         * editor, anything else for a plain input, which is an integer input when decimals is 0.
         * The pattern and fraction digits are applied to the format object passed in, so they also
         * change every other field that shares it.
         */
        NumericFTField(NumberFormat format, int decimals, Object defaultValue, int purposeSpecifier)
        {

            super(format);
            addKeyListener(this);
            setHorizontalAlignment(RIGHT);

            // for defining maxValue by input verifier ..............................
            switch (purposeSpecifier)
            {

                // Pattern '#' turns off grouping, so the text never holds a separator that
                // isAllowedChar would block.
                case 0: // number of branches
                    ((DecimalFormat)format).applyPattern("#");
                    setInputVerifier(new InputVerifier() {
                        @Override
                        public boolean verify(JComponent component)
                        {
                            return verifyInteger(component, 5000);
                        }

                        @Override
                        public boolean shouldYieldFocus(JComponent component)
                        {
                            boolean valid;

                            // On valid input the table is resized to branches + 1 rows before
                            // focus leaves. Going from 20 to 22 branches turns 21 rows into 23:
                            // the new rows are numbered 21 and 22 and copy row 20's diameter and
                            // length. Shrinking removes rows from the end.
                            valid = verify(component);
                            if (valid)
                            {
                               // TextField.border restores the look and feel's normal border after
                               // a red one.
                               component.setBorder(UIManager.getDefaults().getBorder("TextField.border"));
                               hideInfo();
                               int currentRowCount = jTableGeometry.getModel().getRowCount();
                               int desiredRowCount = 0;
                               try
                               {
                                  desiredRowCount = 1 + (int)getInputValue((NumericFTField)component);
                               }
                               catch (Exception ex)
                               {
                               }
                               if (currentRowCount<desiredRowCount)
                               {
                                   ArrayList<Object[]> rowList = new ArrayList<Object[]>(desiredRowCount-currentRowCount);
                                   for (int i=0; i<(desiredRowCount-currentRowCount); i++)
                                   {
                                     Object row[] = new Object[3];
                                     row[0] = currentRowCount+i;
                                     row[1] = jTableGeometry.getValueAt(currentRowCount-1, 1);
                                     row[2] = jTableGeometry.getValueAt(currentRowCount-1, 2);
                                     rowList.add(row);
                                   }
                                   ((GeometryTableModel)jTableGeometry.getModel()).addRowList(rowList);
                               }
                               else
                               {
                                   ((GeometryTableModel)jTableGeometry.getModel()).removeLastNRows(currentRowCount-desiredRowCount);
                               }
                            } 
                            else
                            {
                               // On invalid input focus stays in the field, the border turns red
                               // and a notice appears.
                               component.setBorder(BorderFactory.createLineBorder(Color.red));
                               showInfo("The entered value is invalid! Please correct it.", true, false);
                            }
                            return valid;
                        }
                    });
                    break;

                case 1: // table cell editor
                    ((DecimalFormat)format).applyPattern("#.#");
                    // A cell editor gets no border so it fits inside the row.
                    setBorder(new EmptyBorder(0, 0, 0, 0));
                    setInputVerifier(new InputVerifier() {
                        @Override
                        public boolean verify(JComponent component)
                        {
                            return verifyDouble(component);
                        }

                        @Override
                        public boolean shouldYieldFocus(JComponent component)
                        {
                            boolean valid;

                            valid = verify(component);
                            if (valid)
                            {
                               component.setBorder(UIManager.getDefaults().getBorder("TextField.border"));
                               hideInfo();
                            } 
                            else
                            {
                               component.setBorder(BorderFactory.createLineBorder(Color.red));
                               showInfo("The entered value is invalid! Please correct it.", true, false);
                            }
                            return valid;
                        }
                    });
                    break;

                default: // no defining of maxValue by input verifier .............
                    // Other inputs depend on decimals: 0 gives an unbounded positive-integer
                    // verifier, any other value a positive-decimal one.
                    if (decimals == 0)
                    {
                        ((DecimalFormat)format).applyPattern("#");
                        setInputVerifier(new InputVerifier() {
                            @Override
                            public boolean verify(JComponent component)
                            {
                                return verifyInteger(component, -1);
                            }

                            @Override
                            public boolean shouldYieldFocus(JComponent component)
                            {
                                boolean valid;

                                valid = verify(component);
                                if (valid)
                                {
                                   component.setBorder(UIManager.getDefaults().getBorder("TextField.border"));
                                   hideInfo();
                                } 
                                else
                                {
                                   component.setBorder(BorderFactory.createLineBorder(Color.red));
                                   showInfo("The entered value is invalid! Please correct it.", true, false);
                                }
                                return valid;
                            }
                        });
                    } else
                    {
                        ((DecimalFormat)format).applyPattern("#.#");
                        setInputVerifier(new InputVerifier() {
                            @Override
                            public boolean verify(JComponent component)
                            {
                                return verifyDouble(component);
                            }

                            @Override
                            public boolean shouldYieldFocus(JComponent component)
                            {
                                boolean valid;

                                valid = verify(component);
                                if (valid)
                                {
                                   component.setBorder(UIManager.getDefaults().getBorder("TextField.border"));
                                   hideInfo();
                                } 
                                else
                                {
                                   component.setBorder(BorderFactory.createLineBorder(Color.red));
                                   showInfo("The entered value is invalid! Please correct it.", true, false);
                                }
                                return valid;
                            }
                        });
                    }
            }
            // Fraction digits are set after the pattern because applyPattern resets them; with
            // three decimals, 990 is shown as 990.000.
            format.setMinimumFractionDigits(decimals);
            format.setMaximumFractionDigits(decimals);
            // The default can be an Integer, a Double or null; null leaves the field empty.
            setValue(defaultValue);
        }

        @Override
        public void keyTyped(KeyEvent e)
        {
            // Enter in a text field moves focus, which makes its verifier run.
            processInput(e, this, false, true);
        }

        @Override
        public void keyPressed(KeyEvent e)
        {
            processInput(e, this, true, true);
        }

        @Override
        public void keyReleased(KeyEvent e)
        {
            processInput(e, this, false, true);
        }

    }

    private boolean canPerformAction(ActionEvent e)
    {

        // Guard that every action listener except Cancel calls first. An open cell edit must stop
        // cleanly. Otherwise the source component is asked to take focus, which lets the currently
        // focused field's InputVerifier decide. If the edit cannot stop, or the source does not
        // hold focus right after the request, the action is refused and the checkbox listeners
        // undo their toggle.
        boolean actionAllowed = true;

        JComponent c = (JComponent)e.getSource();

        TableCellEditor editor = jTableGeometry.getCellEditor();
        if (editor != null)
        {
            if (!editor.stopCellEditing())
            {
                actionAllowed = false;
            }
        } else if (c != null)
        {
            // getVerifyInputWhenFocusTarget is true by default for Swing components; when it is
            // false the action proceeds without the focus check.
            if (c.getVerifyInputWhenFocusTarget())
            {
                c.requestFocusInWindow();
                if (!c.hasFocus())
                {
                    actionAllowed = false;
                }
            }
        }

        return actionAllowed;

    }

    // CLASS CONSTRUCTOR
    public Main()
    {

        try
        {
            // BASIC FORMAT SETTINGS ....................................................................................
            Locale.setDefault(DESIRED_LOCALE);
            // All field initializers, including every NumericFTField constructor, have already
            // run, so these settings are the last ones applied to the shared formats. The
            // exception is the cell editors built further down, which apply three decimals to
            // threeDecimalsFormat again.
            integerFormat.setMaximumFractionDigits(0);
            threeDecimalsFormat.setMinimumFractionDigits(3);
            threeDecimalsFormat.setMaximumFractionDigits(3);
            sixDecimalsFormat.setMinimumFractionDigits(6);
            sixDecimalsFormat.setMaximumFractionDigits(6);
            nineDecimalsFormat.setMinimumFractionDigits(9);
            nineDecimalsFormat.setMaximumFractionDigits(9);
            //FOLDER CHOOSER ...........................................................................................
            folderChooser.setDialogTitle("Choose destination folder...");
            folderChooser.setCurrentDirectory(new File(System.getProperty("user.home")));
            // Only folders can be chosen; the output files are created inside the chosen folder.
            folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // disable the "All files" option.
            folderChooser.setAcceptAllFileFilterUsed(false);
            folderChooser.setFileFilter(new DirectoryFileFilter());
            // PANEL DEFINITIONS ................................................................
            mainPanel.setLayout(new GridBagLayout());
            // GEOMETRY PANEL ................................................................
            jPanelGeometry.setLayout(new GridBagLayout());
            jPanelGeometry.setBorder(new TitledBorder("Geometry"));
            // Checking the box copies row 0's length to every row through setValueAt; each update
            // also reaches the model listener, which copies the same value again. Unchecking
            // leaves the lengths as they are, and a refused action undoes the click.
            jCheckBoxIdenticalSectionLengths.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    if (canPerformAction(e))
                    {
                        if (jCheckBoxIdenticalSectionLengths.isSelected())
                        {
                            int rowCnt = jTableGeometry.getModel().getRowCount();
                            Object val = jTableGeometry.getModel().getValueAt(0, 2);
                            for (int i = 0; i < rowCnt; i++)
                            {
                                jTableGeometry.getModel().setValueAt(val, i, 2);
                            }
                        }
                    } else
                    {
                        jCheckBoxIdenticalSectionLengths.setSelected(!jCheckBoxIdenticalSectionLengths.isSelected());
                    }
                }
            });
            // Checking copies row 1's diameter to every branch row; row 0 has no diameter.
            jCheckBoxIdenticalBranches.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    if (canPerformAction(e))
                    {
                        if (jCheckBoxIdenticalBranches.isSelected())
                        {
                            int rowCnt = jTableGeometry.getModel().getRowCount();
                            Object val = jTableGeometry.getModel().getValueAt(1, 1);
                            for (int i = 1; i < rowCnt; i++)
                            {
                                jTableGeometry.getModel().setValueAt(val, i, 1);
                            }
                        }
                    } else
                    {
                        jCheckBoxIdenticalBranches.setSelected(!jCheckBoxIdenticalBranches.isSelected());
                    }
                }
            });
            // After the component come grid x and y, the spans, the weights, a fixed width or −1,
            // a fixed height or −1, the insets, fill and anchor. Labels sit in column 0, and
            // inputs 100 px wide sit in column 1.
            addComponent(jPanelGeometry, jLabelIdenticalSectionLengths, 0, 0, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelGeometry, jCheckBoxIdenticalSectionLengths, 1, 0, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.NONE, GridBagConstraints.LINE_START);
            addComponent(jPanelGeometry, jLabelIdenticalBranches, 0, 1, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelGeometry, jCheckBoxIdenticalBranches, 1, 1, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.NONE, GridBagConstraints.LINE_START);
            addComponent(jPanelGeometry, jLabelNumberOfBranches, 0, 2, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelGeometry, numericFTFieldNumberOfBranches, 1, 2, 1, 1, 1, 1, 100, -1, new Insets(2, 8, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelGeometry, jLabelDistributorWidth, 0, 3, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelGeometry, numericFTFieldDistributorWidth, 1, 3, 1, 1, 1, 1, 100, -1, new Insets(2, 8, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelGeometry, jLabelInitialInletHeight, 0, 4, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelGeometry, numericFTFieldInitialInletHeight, 1, 4, 1, 1, 1, 1, 100, -1, new Insets(2, 8, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelGeometry, jLabelMinimumInletHeight, 0, 5, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelGeometry, numericFTFieldMinimumInletHeight, 1, 5, 1, 1, 1, 1, 100, -1, new Insets(2, 8, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelGeometry, jLabelInitialEndHeight, 0, 6, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelGeometry, numericFTFieldInitialEndHeight, 1, 6, 1, 1, 1, 1, 100, -1, new Insets(2, 8, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelGeometry, jLabelMinimumEndHeight, 0, 7, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelGeometry, numericFTFieldMinimumEndHeight, 1, 7, 1, 1, 1, 1, 100, -1, new Insets(2, 8, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            // The table starts with rows for the default branch count, 21 rows for 20 branches;
            // later changes come from the branch-count verifier.
            jTableGeometry = new NumericTable(new GeometryTableModel((int)getInputValue(numericFTFieldNumberOfBranches)))
            {
                // Indexed by view column. Column reordering is turned off below, so view and model
                // indices are the same.
                protected String[] columnToolTips =
                {
                    "Number of a branch or a section",
                    "Diameter of both pipes that form a branch [m]",
                    "Length of a section [m]"
                };

                @Override
                protected JTableHeader createDefaultTableHeader()
                {
                    return new JTableHeader(columnModel)
                    {
                        @Override
                        public String getToolTipText(MouseEvent e)
                        {
                            Point p = e.getPoint();
                            int index = columnModel.getColumnIndexAtX(p.x);
                            return columnToolTips[index];
                        }
                    };
                }

                @Override
                public String getToolTipText(MouseEvent e)
                {
                    // The inlet length cell explains that its value is twice the real inlet part,
                    // which matches the half-length friction term in both models. The inlet
                    // diameter cell says it cannot be edited.
                    String tip = null;
                    Point p = e.getPoint();
                    int rowIndex = rowAtPoint(p);
                    int colIndex = columnAtPoint(p);
                    if (colIndex == 2 && rowIndex == 0)
                    {
                        tip = "This value must be twice the real inlet part length";
                    } else if (colIndex == 0 || getModel().isCellEditable(rowIndex, colIndex))
                    {
                        tip = super.getToolTipText(e);
                    } else
                    {
                        tip = "This cell cannot be edited";
                    }
                    return tip;
                }

                @Override
                public TableCellRenderer getCellRenderer(int row, int col)
                {
                    // Chooses a renderer per cell: a blank one for the null inlet diameter, the
                    // header's renderer so row numbers look like headers, and a three-decimal
                    // number renderer elsewhere. A new renderer object is created on every call.
                    TableCellRenderer renderer;
                    if (getValueAt(row, col) == null)
                    {
                        renderer = new DefaultTableCellRenderer();
                    } else
                    {
                        if (col == 0)
                        {
                            renderer = getTableHeader().getDefaultRenderer();
                        } else
                        {
                            renderer = new NumberFormatRenderer(threeDecimalsFormat);
                        }
                    }
                    ((DefaultTableCellRenderer)renderer).setHorizontalAlignment(SwingConstants.RIGHT);
                    return renderer;
                }
            };
            // Rows are as tall as a text field, so the cell editor fits.
            jTableGeometry.setRowHeight(numericFTFieldNumberOfBranches.getPreferredSize().height);
            // About eight rows are visible: with a field height of 20 px, the viewport is 8 × 28 =
            // 224 px high.
            jTableGeometry.setPreferredScrollableViewportSize(new Dimension((int)Math.round(1.2 * jTableGeometry.getPreferredSize().width), 8 * (int)Math.round(1.4 * numericFTFieldNumberOfBranches.getPreferredSize().height)));
            jTableGeometry.setFillsViewportHeight(true);
            // Only one cell at a time can be selected; the paste handler reads that cell's row and
            // column.
            jTableGeometry.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            jTableGeometry.setCellSelectionEnabled(true);
            jTableGeometry.setAutoCreateRowSorter(false);
            // TABLE HEADER AND COLUMNS .........................................
            jTableGeometry.getColumnModel().getColumn(0).setPreferredWidth(30);
            jTableGeometry.getColumnModel().getColumn(1).setPreferredWidth(100);
            jTableGeometry.getColumnModel().getColumn(2).setPreferredWidth(100);
            jTableGeometry.getTableHeader().setReorderingAllowed(false);
            jTableGeometry.getTableHeader().setResizingAllowed(false);
            // Each editable column gets its own editor and its own field.
            jTableGeometry.getColumnModel().getColumn(1).setCellEditor(new NumericCellEditor());
            jTableGeometry.getColumnModel().getColumn(2).setCellEditor(new NumericCellEditor());
            // addComponent records the scroll pane, not the table, for locking;
            // enableInputComponents recurses into it.
            jScrollPaneGeometry = new JScrollPane(jTableGeometry);
            addComponent(jPanelGeometry, jScrollPaneGeometry, 2, 0, 1, 8, 1, 1, -1, -1, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, GridBagConstraints.FIRST_LINE_START);
            addComponent(mainPanel, jPanelGeometry, 0, 0, 1, 2, 1, 1, -1, -1, new Insets(2, 2, 2, 2), GridBagConstraints.BOTH, GridBagConstraints.FIRST_LINE_START);
            // FLUID PANEL ...................................................................
            jPanelFluid.setLayout(new GridBagLayout());
            jPanelFluid.setBorder(new TitledBorder("Fluid"));
            jCheckBoxAssumeCompressibleFlow.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {

                    // Toggling converts the flow-rate field. Checking multiplies the volumetric
                    // rate by density to get a mass rate (990 × 0.055 = 54.45 kg/s); unchecking
                    // divides it back (54.45 / 990 = 0.055). While compressible, density shows six
                    // decimals and the flow field three, and the other way round otherwise. If
                    // either value cannot be read, the label still changes but the number stays
                    // and a warning appears.
                    if (canPerformAction(e))
                    {
                        if (jCheckBoxAssumeCompressibleFlow.isSelected())
                        {
                            jLabelHeatCapacityRatio.setEnabled(true);
                            numericFTFieldHeatCapacityRatio.setEnabled(true);
                            jLabelFlowRate.setText("Mass flow-rate [kg/s]:");
                            boolean ok = true;
                            double volFlowRate = 0, density = 0;
                            try
                            {
                                density = getInputValue(numericFTFieldDensity);
                            }
                            catch (Exception eDensity)
                            {
                                ok = false;
                            }
                            try
                            {
                                volFlowRate = getInputValue(numericFTFieldFlowRate);
                            }
                            catch (Exception eFlowRate)
                            {
                                ok = false;
                            }
                            if (ok)
                            {
                                numericFTFieldDensity.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(sixDecimalsFormat)));
                                numericFTFieldFlowRate.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(threeDecimalsFormat)));
                                numericFTFieldFlowRate.setValue(density * volFlowRate);
                            } else
                            {
                                showMessageBox("Conversion of volumetric flow-rate to mass flow-rate could not be preformed! Please check the fields marked with red colour.", JFrame.getFrames()[0].getTitle(), JOptionPane.WARNING_MESSAGE);
                            }
                        } else
                        {
                            jLabelHeatCapacityRatio.setEnabled(false);
                            numericFTFieldHeatCapacityRatio.setEnabled(false);
                            jLabelFlowRate.setText("Volumetric flow-rate [m^3/s]:");
                            boolean ok = true;
                            double massFlowRate = 0, density = 0;
                            try
                            {
                                density = getInputValue(numericFTFieldDensity);
                            }
                            catch (Exception eDensity)
                            {
                                ok = false;
                            }
                            try
                            {
                                massFlowRate = getInputValue(numericFTFieldFlowRate);
                            }
                            catch (Exception eFlowRate)
                            {
                                ok = false;
                            }
                            if (ok)
                            {
                                numericFTFieldDensity.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(threeDecimalsFormat)));
                                numericFTFieldFlowRate.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(sixDecimalsFormat)));
                                numericFTFieldFlowRate.setValue(massFlowRate / density);
                            } else
                            {
                                showMessageBox("Conversion of mass flow-rate to volumetric flow-rate could not be preformed! Please check the fields marked with red colour.", JFrame.getFrames()[0].getTitle(), JOptionPane.WARNING_MESSAGE);
                            }
                        }
                    } else
                    {
                        jCheckBoxAssumeCompressibleFlow.setSelected(!jCheckBoxAssumeCompressibleFlow.isSelected());
                    }

                }
            });
            addComponent(jPanelFluid, jLabelAssumeCompressibleFlow, 0, 0, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelFluid, jCheckBoxAssumeCompressibleFlow, 1, 0, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.NONE, GridBagConstraints.LINE_START);
            addComponent(jPanelFluid, jLabelInletDensity, 0, 1, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelFluid, numericFTFieldDensity, 1, 1, 1, 1, 1, 1, 100, -1, new Insets(2, 8, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelFluid, jLabelDynamicViscosity, 0, 2, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelFluid, numericFTFieldDynamicViscosity, 1, 2, 1, 1, 1, 1, 100, -1, new Insets(2, 8, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            // Disabled at start because compressible flow is off by default; enableInputComponents
            // keeps it disabled while the box is clear.
            jLabelHeatCapacityRatio.setEnabled(false);
            numericFTFieldHeatCapacityRatio.setEnabled(false);
            addComponent(jPanelFluid, jLabelHeatCapacityRatio, 0, 3, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelFluid, numericFTFieldHeatCapacityRatio, 1, 3, 1, 1, 1, 1, 100, -1, new Insets(2, 8, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelFluid, jLabelFlowRate, 0, 4, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelFluid, numericFTFieldFlowRate, 1, 4, 1, 1, 1, 1, 100, -1, new Insets(2, 8, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelFluid, jLabelInletPressure, 0, 5, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelFluid, numericFTFieldInletPressure, 1, 5, 1, 1, 1, 1, 100, -1, new Insets(2, 8, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(mainPanel, jPanelFluid, 1, 0, 1, 1, 1, 1, -1, -1, new Insets(2, 2, 2, 2), GridBagConstraints.BOTH, GridBagConstraints.FIRST_LINE_START);
            // MISCELLANEOUS PANEL ...........................................................
            jPanelMiscellaneous.setLayout(new GridBagLayout());
            jPanelMiscellaneous.setBorder(new TitledBorder("Miscellaneous"));
            addComponent(jPanelMiscellaneous, jLabelInnerDistributorRoughness, 0, 0, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelMiscellaneous, numericFTFieldInnerDistributorRoughness, 1, 0, 1, 1, 1, 1, 100, -1, new Insets(2, 8, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelMiscellaneous, jLabelNumericTolerance, 0, 1, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelMiscellaneous, numericFTFieldNumericTolerance, 1, 1, 1, 1, 1, 1, 100, -1, new Insets(2, 8, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(mainPanel, jPanelMiscellaneous, 1, 1, 1, 1, 1, 1, -1, -1, new Insets(2, 2, 2, 2), GridBagConstraints.BOTH, GridBagConstraints.FIRST_LINE_START);
            // CONTROLS PANEL ...............................................................
            jPanelControls.setLayout(new GridBagLayout());
            jPanelControls.setBorder(new TitledBorder("Controls"));
            jButtonOptimize.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Locks the form, gathers and checks the inputs, then starts the worker.
                    // Errors raised before the worker starts, such as a section that is too short
                    // or a missing folder, unlock the form and show a dialog. Errors inside the
                    // worker are handled by done().
                    if (canPerformAction(e))
                    {
                        enableInputComponents(false);
                        try
                        {
                            InitialData data = initialize();
                            distributorOptimization(data, jCheckBoxAssumeCompressibleFlow.isSelected());
                        }
                        catch (Exception eDoOptimization)
                        {
                            hideInfo();
                            enableInputComponents(true);
                            showMessageBox("An error has occurred:\n" + eDoOptimization.getMessage(), JFrame.getFrames()[0].getTitle(), JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            });
            jButtonBrowse.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {

                    if (canPerformAction(e))
                    {
                        // JFILECHOOSER ...............................  
                        if (folderChooser.showOpenDialog(mainPanel) == JFileChooser.APPROVE_OPTION)
                        {
                            jTextFieldProtocolFolder.setText(folderChooser.getSelectedFile().getPath());
                        }
                    }

                }
            });
            Font fontDoOptimizationButton = new Font(jButtonOptimize.getFont().getName(), Font.BOLD, jButtonOptimize.getFont().getSize());
            jButtonOptimize.setFont(fontDoOptimizationButton);
            addComponent(jPanelControls, jLabelProtocolFolder, 0, 0, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 4), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            // A weight of 100 against the button's 0.01 gives the path field nearly all of the
            // extra width.
            addComponent(jPanelControls, jTextFieldProtocolFolder, 1, 0, 1, 1, 100, 1, -1, -1, new Insets(2, 4, 2, 6), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            addComponent(jPanelControls, jButtonBrowse, 2, 0, 1, 1, 0.01, 1, -1, -1, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_END);
            jCheckBoxFullReport.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {

                    // The box's state is read only when a run starts; here a refused action just
                    // undoes the click.
                    if (!canPerformAction(e))
                    {
                        jCheckBoxFullReport.setSelected(!jCheckBoxFullReport.isSelected());
                    }

                }
            });
            jCheckBoxFullReport.setIconTextGap(6);
            addComponent(jPanelControls, jCheckBoxFullReport, 0, 1, 2, 1, 1, 1, -1, -1, new Insets(2, 0, 2, 4), GridBagConstraints.NONE, GridBagConstraints.LINE_START);
            addComponent(jPanelControls, jButtonOptimize, 2, 1, 1, 1, 1, 1, -1, -1, new Insets(2, 2, 2, 2), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_END);
            addComponent(mainPanel, jPanelControls, 0, 2, 2, 1, 1, 1, -1, -1, new Insets(2, 2, 2, 2), GridBagConstraints.BOTH, GridBagConstraints.FIRST_LINE_START);
            // STATUS BAR PANEL .............................................................
            addComponent(jPanelStatusBar, jSeparatorSB, 0, 0, 3, 1, 1, 1, -1, -1, new Insets(2, 0, 2, 0), GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
            addComponent(jPanelSBMessageBg, jLabelSBMessage, 0, 0, 1, 1, 1, 1, -1, -1, new Insets(2, 4, 2, 2), GridBagConstraints.BOTH, GridBagConstraints.LINE_START);
            addComponent(jPanelStatusBar, jPanelSBMessageBg, 0, 1, 1, 1, 1, 1, -1, -1, new Insets(2, 3, 2, 3), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START);
            jProgressBarSB.setVisible(false);
            jProgressBarSB.setMinimum(0);
            jProgressBarSB.setMaximum(100);
            addComponent(jPanelStatusBar, jProgressBarSB, 1, 1, 1, 1, 0.1, 1, -1, -1, new Insets(1, 2, 1, 0), GridBagConstraints.BOTH, GridBagConstraints.LINE_END);
            jButtonCancel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {

                    // Checking the flag avoids cancelling a worker that has already finished.
                    // cancel(true) also interrupts the worker thread, and done() reports the
                    // outcome.
                    if (optimization != null && optimizationInProgress)
                    {
                        optimization.cancel(true);
                    }

                }
            });
            // One point smaller than the default button font.
            Font fontCancelButton = new Font(jButtonCancel.getFont().getName(), Font.PLAIN, jButtonCancel.getFont().getSize() - 1);
            jButtonCancel.setFont(fontCancelButton);
            jButtonCancel.setVisible(false);
            addComponent(jPanelStatusBar, jButtonCancel, 2, 1, 1, 1, 0.01, 1, -1, -1, new Insets(0, 2, 0, 0), GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_END);
            addComponent(mainPanel, jPanelStatusBar, 0, 3, 2, 1, 1, 1, -1, -1, new Insets(2, 0, 0, 0), GridBagConstraints.BOTH, GridBagConstraints.LAST_LINE_START);
            // INITIALIZATION OF THE STATUS BAR ...........................................
            showInfo("Ready...", false, false);

        }
        catch (Exception eFrameCreation)
        {

            // The frame already exists here, because createAndShowGUI creates it before
            // constructing Main, so its title and dispose are available. The application then
            // exits.
            showMessageBox("FATAL ERROR HAS OCCURRED:\n" + eFrameCreation.getMessage() + "\n\nApplication will be closed now.", JFrame.getFrames()[0].getTitle(), JOptionPane.ERROR_MESSAGE);
            JFrame.getFrames()[0].dispose();
            System.exit(0);

        }

    }

    private void hideInfo()
    {

        // Stopping the timer keeps a pending clear from firing later over a newer message.
        timer.stop();
        jLabelSBMessage.setText("");
        jLabelSBMessage.setForeground(UIManager.getColor("Label.foreground"));
        jPanelSBMessageBg.setBackground(UIManager.getColor("Panel.background"));

    }

    /**
     * Adds a component to a GridBag container and sets its minimum, maximum and preferred size to
     * its preferred size, or to fixedWidth when one is given. This keeps the layout from shrinking
     * it below that size. It also records input components for enableInputComponents.
     */
    private void addComponent(JComponent where, JComponent what, int gridX, int gridY, int spanX, int spanY, double weightX, double weightY, int fixedWidth, int fixedHeight, Insets insets, int fill, int anchor) throws Exception
    {

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = gridX;
        c.gridy = gridY;
        c.gridwidth = spanX;
        c.gridheight = spanY;
        c.anchor = anchor;
        c.weightx = weightX;
        c.weighty = weightY;
        c.insets = insets;
        c.fill = fill;
        Dimension dim = what.getPreferredSize();
        if (fixedWidth != -1)
        {
            dim.width = fixedWidth;
        }
        if (fixedHeight != -1)
        {
            dim.width = fixedHeight;
        }
        // RECORDS THE INPUT COMPONENT FOR ENABLING / DISABLING ......................................
        if (!what.equals(jButtonCancel))
        {
            // Class equality, not instanceof, decides, so subclasses are not recorded. The Cancel
            // button is left out so it stays usable while the form is locked.
            Class componentClass = what.getClass();
            if (componentClass == JCheckBox.class
                || componentClass == NumericFTField.class
                || componentClass == JScrollPane.class
                || componentClass == JTextField.class
                || componentClass == JButton.class)
            {
                inputComponents.add(what);
            }
        }
        what.setMinimumSize(dim);
        what.setMaximumSize(dim);
        what.setPreferredSize(dim);
        where.add(what, c);

    }

    private JComponent getComponent()
    {

        return mainPanel;
    }

    private static void createAndShowGUI()
    {

        try
        {
            // The system look and feel is applied if possible; a failure keeps the default one.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception eLookAndFeel)
        {
        }
        JFrame frame = new JFrame("Distributor");
        frame.getContentPane().add(new Main().getComponent());
        // DO_NOTHING_ON_CLOSE hands closing over to windowClosing below.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e)
            {
                // CANCELS THE RUNNING OPTIMIZATION .......................
                if (optimization != null && optimizationInProgress)
                {
                    // A running worker is cancelled first; System.exit then ends the process
                    // whether or not the worker has stopped.
                    optimization.cancel(true);
                }
                optimization = null;
                frame.dispose();
                System.exit(0);
            }
        });
        frame.pack();
        frame.setLocationRelativeTo(null); // centers the frame on the screen
        // Not resizable, which fits the fixed component sizes set by addComponent.
        frame.setResizable(false);
        frame.setVisible(true);

    }

    private void showInfo(String message, boolean highlight, boolean permanent)
    {

        try
        {
            // Shows a status-bar message, highlighted in the text-selection colours when highlight
            // is true. Unless permanent, the timer clears it after five seconds. The run's
            // 'Evaluating possible shapes...' message is permanent and stays until done() replaces
            // it. Failures are ignored.
            timer.stop();
            jLabelSBMessage.setText("");
            if (highlight)
            {
                jLabelSBMessage.setForeground(UIManager.getColor("TextField.selectionForeground"));
                jPanelSBMessageBg.setBackground(UIManager.getColor("TextField.selectionBackground"));
            } else
            {
                jLabelSBMessage.setForeground(UIManager.getColor("Label.foreground"));
                jPanelSBMessageBg.setBackground(UIManager.getColor("Panel.background"));
            }
            jLabelSBMessage.setText(message);
            if (!permanent)
            {
                timer.start();
            }
        }
        catch (Exception e)
        {
        }

    }

    public static void main(String[] args)
    {

        // Builds the GUI on the event dispatch thread, as Swing requires.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                createAndShowGUI();
            }
        });

    }

    private void writeToFile(BufferedWriter writer, String text, boolean addNL) throws Exception
    {

        // Writes one piece of text and adds the platform line separator when addNL is true; I/O
        // errors propagate to doInBackground's catch block.
        writer.write(text);
        if (addNL)
        {
            writer.newLine();
        }

    }

    private InitialData initialize() throws Exception
    {

        // Reads every form input into a new InitialData and rejects inputs that would break the
        // run. The flow-rate field is read as a mass rate when compressible is checked and as a
        // volumetric rate otherwise, and the other rate is derived with density. Branch data comes
        // from the table model, and the protocol folder must exist and be a directory.
        InitialData data = new InitialData((int)getInputValue(numericFTFieldNumberOfBranches));
        data.fullReport = jCheckBoxFullReport.isSelected();
        data.inletPressure = getInputValue(numericFTFieldInletPressure);
        data.roughness = getInputValue(numericFTFieldInnerDistributorRoughness);
        data.dynamicViscosity = getInputValue(numericFTFieldDynamicViscosity);
        data.density = getInputValue(numericFTFieldDensity);
        if (jCheckBoxAssumeCompressibleFlow.isSelected())
        {
            data.massFlowRate = getInputValue(numericFTFieldFlowRate);
            // For example, 54.45 kg/s at 990 kg/m^3 gives 0.055 m^3/s.
            data.volFlowRate = data.massFlowRate / data.density;
        } else
        {
            data.volFlowRate = getInputValue(numericFTFieldFlowRate);
            data.massFlowRate = data.volFlowRate * data.density;
        }
        // Index 0 stays 0 so that index i is branch i.
        data.diamLatChnl = new double[data.numLatChnls + 1];
        for (int i = 1; i <= data.numLatChnls; i++)
        {
            data.diamLatChnl[i] = Double.parseDouble(jTableGeometry.getModel().getValueAt(i, 1).toString());
        }
        data.width = getInputValue(numericFTFieldDistributorWidth);
        data.lengths = new double[data.numLatChnls + 1];
        for (int i = 0; i <= data.numLatChnls; i++)
        {
            data.lengths[i] = Double.parseDouble(jTableGeometry.getModel().getValueAt(i, 2).toString());
        }
        // VALIDATES INPUT BETWEEN BRANCHES .................................................
        for (int i = 1; i < data.numLatChnls; i++)
        {
            // Two neighbouring diameters must not add up to more than the section between them.
            // 0.036 + 0.036 over 0.082 m gives 0.88 and passes; over 0.07 m it gives 1.03 and
            // fails. Checking here reports the problem before any file is created.
            if ((data.diamLatChnl[i] + data.diamLatChnl[i + 1]) / data.lengths[i] > 1)
            {
                throw new Exception("Length of the " + ith(i) + " section is too small compared to diameters of the adjacent branches! Please correct the input values.");
            }
        }
        data.heights = new double[data.numLatChnls + 1];
        data.minLeftHgt = getInputValue(numericFTFieldMinimumInletHeight);
        data.minRightHgt = getInputValue(numericFTFieldMinimumEndHeight);
        // The sweep step is fixed at 1 mm and is not taken from the form.
        data.hStep = 0.001D;
        data.initialLeftHgt = getInputValue(numericFTFieldInitialInletHeight);
        data.initialRightHgt = getInputValue(numericFTFieldInitialEndHeight);
        // Read even in incompressible mode, where the field is disabled but its text is still
        // parsed.
        data.heatCapacityRatio = getInputValue(numericFTFieldHeatCapacityRatio);
        data.tolerance = getInputValue(numericFTFieldNumericTolerance);
        // VALIDATES PROTOCOL FOLDER..........................................................
        File folder = new File(jTextFieldProtocolFolder.getText());
        // Folder problems stop the run here, before the worker tries to create files in the
        // folder.
        if (!folder.exists())
        {
            throw new Exception("The selected protocol folder does not exist!");
        }
        if (!folder.isDirectory())
        {
            throw new Exception("The selected protocol path does not point to a folder!");
        }
        return data;

    }

    private String getTimeStamp() throws Exception
    {

        // Date.toString with its colons turned into hyphens, so the time part is valid in Windows
        // file names; both output files use the same stamp.
        Date now = new Date();
        String timeStamp = now.toString();
        timeStamp = timeStamp.replace(":", "-");
        return timeStamp;

    }

    private String ith(int i) throws Exception
    {

        // Adds an English ordinal suffix for messages: 'st', 'nd' and 'rd' for 1, 2 and 3, and
        // 'th' for every other number.
        String ith = String.valueOf(i);
        switch (i)
        {
            case 1:
                ith += "st";
                break;
            case 2:
                ith += "nd";
                break;
            case 3:
                ith += "rd";
                break;
            default:
                ith += "th";
        }

        return ith;

    }

    private void distributorOptimization(InitialData data, boolean compressible) throws Exception
    {

        // Builds the two output paths and starts the worker. The folder text decides the
        // separator: any backslash selects a backslash, otherwise '/'. A separator is appended
        // when missing, so '/tmp/out' becomes '/tmp/out/'. The progress listener runs on the event
        // thread and copies each 'progress' value into the bar.
        String path = jTextFieldProtocolFolder.getText();
        String dirSeparator = "";
        if (path.contains("\\"))
        {
            dirSeparator = "\\";
        } else
        {
            dirSeparator = "/";
        }
        if (!path.endsWith(dirSeparator))
        {
            path += dirSeparator;
        }

        String timeStamp = getTimeStamp();

        String protocolPath = path + "Protocol (" + timeStamp + ").txt";
        String csvPath = path + "Tables (" + timeStamp + ").csv";

        // Permanent, so the timer does not clear it during the run.
        showInfo("Evaluating possible shapes...", false, true);
        jProgressBarSB.setValue(0);
        jProgressBarSB.setVisible(true);
        optimization = new DistributorOptimizationWorker(data, compressible, protocolPath, csvPath);
        optimization.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {

                if (evt.getPropertyName().equals("progress"))
                {
                    jProgressBarSB.setValue((Integer)evt.getNewValue());
                }

            }
        });
        jButtonCancel.setVisible(true);
        // execute runs doInBackground on a worker thread and returns at once; the form stays
        // locked until done().
        optimization.execute();

    }

    private boolean isInputSane(InitialData data) throws Exception
    {

        // Checks that the model's assumptions hold for the geometry; the heights are checked only
        // for array length. The inlet section must be at least as long as the first diameter, each
        // middle section at least the sum of its two neighbouring diameters, and the end section
        // at least the last diameter. Every branch needs a width-to-diameter ratio of at least
        // 2.5: with width 0.169 m, a 0.036 m branch gives 4.69 and passes, while a 0.07 m branch
        // gives 2.41 and fails.
        boolean isSane = true;

        // Every array must hold branches + 1 entries, which is how initialize() allocates them.
        if (data.heights.length == (data.numLatChnls + 1) && data.diamLatChnl.length == (data.numLatChnls + 1) && data.lengths.length == (data.numLatChnls + 1))
        {
            // INLET SECTION - MUST NOT BE TOO SHORT ..........................
            if (data.lengths[0] < data.diamLatChnl[1])
            {
                isSane = false;
            } else
            {
                // MIDDLE SECTIONS ..............................................
                for (int i = 1; i < data.numLatChnls; i++)
                {
                    if (data.lengths[i] < (data.diamLatChnl[i] + data.diamLatChnl[i + 1]) || data.width / data.diamLatChnl[i] < 2.5)
                    {
                        isSane = false;
                        break;
                    }
                }
                // END SECTION - MUST NOT BE TOO SHORT ........................
                if (data.lengths[data.numLatChnls] < data.diamLatChnl[data.numLatChnls] || data.width / data.diamLatChnl[data.numLatChnls] < 2.5)
                {
                    isSane = false;
                }
            }
        } else
        {
            isSane = false;
        }

        return isSane;

    }

    /**
     * Incompressible model for one height profile. Starting from an equal split, each pass
     * computes section velocities and friction, the static pressure just before and after each
     * branch, and each branch's discharge velocity from the pressure change between branches. New
     * branch flows are averaged with the previous ones, shifted to be non-negative and scaled to
     * the inlet flow. Passes repeat until no flow drops by more than 0.01 %; the method then fills
     * avgPressDrop and nonUnif, or throws on a rejected geometry or after 1000 passes.
     */
    private Result computeIncompressible(InitialData data) throws Exception
    {

        // AUXILIARY VARIABLES AND ARRAYS
        double prevLatFlows[] = new double[data.numLatChnls + 1];
        // Per-section arrays run from 0 to n: v[i] is the mean velocity in section i and
        // volFlowRates[i] the flow through it, that is, after branch i. Per-branch arrays use
        // indices 1 to n.
        double v[] = new double[data.numLatChnls + 1];
        double hydDiam[] = new double[data.numLatChnls + 1];
        double reynoldsNo[] = new double[data.numLatChnls + 1];
        double coefStRegain[] = new double[data.numLatChnls + 1];
        double f[] = new double[data.numLatChnls + 1];
        double w[] = new double[data.numLatChnls + 1];
        double disCoef[] = new double[data.numLatChnls + 1];
        double volFlowRates[] = new double[data.numLatChnls + 1];
        // RESULT ...........................
        Result res = null;
        // ITERATION COUNTER ...............
        int iterations = 0;

        if (isInputSane(data))
        {
            // PREPARES THE RESULT OBJECT...........................................................................
            res = new Result(data.heights, false);
            // INITIALIZES VOLUME FLOW RATES ......................................................................
            volFlowRates[0] = data.volFlowRate;
            // The inlet pressure is the starting point of the pressure march along the channel.
            res.pressRight[0] = data.inletPressure;
            for (int i = 1; i < data.numLatChnls; i++)
            {
                // Equal initial split: with 0.055 m^3/s and 20 branches, section 1 carries 0.05225
                // and section 10 carries 0.0275.
                volFlowRates[i] = volFlowRates[0] * (data.numLatChnls - i) / data.numLatChnls;
            }
            // Nothing flows past the last branch, and this entry is never recomputed.
            volFlowRates[data.numLatChnls] = 0;
            // EVALUATES HEIGHTS IN THE SECTION BORDERS .............................
            double h[] = new double[data.numLatChnls + 1];
            for (int i = 1; i <= data.numLatChnls; i++)
            {
                // Height at the border between sections i − 1 and i, where branch i sits: a
                // length-weighted mix of the two mid-section heights. With equal lengths, 0.300 m
                // and 0.290 m give 0.295 m.
                h[i] = (data.heights[i - 1] * data.lengths[i] + data.heights[i] * data.lengths[i - 1]) / (data.lengths[i - 1] + data.lengths[i]);
            }
            // STARTS THE ITERATION LOOP ... 
            boolean notFinalSolution;
            do
            {

                // INCREMENTS AND CHECKS THE ITERATION COUNTER ................................................
                iterations++;
                // Going past 1000 passes throws, which ends the whole sweep, not just this shape.
                if (iterations > 1000)
                {
                    throw new Exception("Could not converge in 1000 iterations!");
                }
                // STORES CURRENT LATERAL FLOW RATES ..........................................................
                for (int i = 1; i <= data.numLatChnls; i++)
                {
                    // Current branch flows are the drops between successive section flows; on the
                    // first pass each equals the inlet flow divided by n.
                    prevLatFlows[i] = volFlowRates[i - 1] - volFlowRates[i];
                }
                // EVALUATES VELOCITIES, HYDRAULIC DIAMETERS AND REYNOLDS NUMBERS ......................................
                for (int i = 0; i <= data.numLatChnls; i++)
                {
                    v[i] = volFlowRates[i] / data.width / data.heights[i];
                    // Hydraulic diameter of a b × H rectangle, 4A/P = 2bH/(b + H). With the
                    // defaults for section 0 (0.055 m^3/s, b = 0.169 m, H = 0.3 m): v ≈ 1.085 m/s,
                    // Dh ≈ 0.216 m and Re ≈ 3.9 × 10^5. In the end section v and Re are 0.
                    hydDiam[i] = 2 * data.width * data.heights[i] / (data.width + data.heights[i]);
                    reynoldsNo[i] = v[i] * hydDiam[i] * data.density / data.dynamicViscosity;
                }
                // EVALUATES FRICTION COEFFICIENTS .........................
                for (int i = 0; i <= data.numLatChnls - 1; i++)
                {
                    // A single friction-factor expression for laminar and turbulent flow: for
                    // small Re the (8/Re)^12 term dominates and f approaches 64/Re. The end
                    // section, with no through-flow and Re = 0, is left out of the loop.
                    double fa = Math.pow(-2.457 * Math.log(Math.pow(7 / reynoldsNo[i], 0.9) + 0.27 * data.roughness / hydDiam[i]), 16);
                    double fb = Math.pow(37530 / reynoldsNo[i], 16);
                    f[i] = 8 * Math.pow(Math.pow(8 / reynoldsNo[i], 12) + 1 / Math.pow(fa + fb, (double)3 / 2), (double)1 / 12);
                }
                // EVALUATES PRESSURES .............................................................................
                for (int i = 1; i <= data.numLatChnls; i++)
                {

                    // phi grows with the ratio of the branch area to the local channel area b·h,
                    // where the branch area is πd²/2 for the branch's two pipes. For d = 0.036 m,
                    // b = 0.169 m and h = 0.3 m the ratio is about 0.040 and phi ≈ 0.216. The
                    // regain coefficient adds phi times log10 of the approach velocity over its
                    // drop across the branch, with velocities scaled by H/h to the border height.
                    double phi = 0.284 + 0.098 * Math.log10(Math.sqrt(Math.PI * Math.pow(data.diamLatChnl[i], 2) / 2 / data.width / h[i]));
                    coefStRegain[i] = 0.78 + phi * Math.log10(v[i - 1] * data.heights[i - 1] / h[i] / (v[i - 1] * data.heights[i - 1] / h[i] - v[i] * data.heights[i] / h[i]));
                    if (i > 1)
                    {
                        // Pressure just before branch i: the pressure after branch i − 1, minus
                        // Darcy friction f·L/Dh·ρv²/2 over section i − 1, plus the Bernoulli
                        // change as the velocity scales from border h[i − 1] to border h[i].
                        res.pressLeft[i] = res.pressRight[i - 1] - f[i - 1] * data.lengths[i - 1] / hydDiam[i - 1] * data.density * Math.pow(v[i - 1], 2) / 2;
                        res.pressLeft[i] += data.density / 2 * Math.pow(v[i - 1], 2) * Math.pow(data.heights[i - 1], 2) * (1 / Math.pow(h[i - 1], 2) - 1 / Math.pow(h[i], 2));
                    } else
                    {
                        // For branch 1 only half of the inlet length counts for friction, and the
                        // velocity changes from mid-height H0 to border h[1].
                        res.pressLeft[1] = res.pressRight[0] - f[0] * data.lengths[0] / 2 / hydDiam[0] * data.density * Math.pow(v[0], 2) / 2;
                        res.pressLeft[1] += data.density / 2 * Math.pow(v[0], 2) * (1 - Math.pow(data.heights[0] / h[1], 2));
                    }
                    // Static regain across the branch: the pressure after it rises by the
                    // coefficient times the drop in dynamic pressure from approach velocity to
                    // leaving velocity.
                    res.pressRight[i] = coefStRegain[i] / 2 * data.density * (Math.pow(v[i - 1] * data.heights[i - 1] / h[i], 2) - Math.pow(v[i] * data.heights[i] / h[i], 2)) + res.pressLeft[i];
                }
                // EVALUATES FIRST DISCHARGE VELOCITY ..........................................................................................
                w[1] = 2 * (volFlowRates[0] - volFlowRates[1]) / Math.PI / Math.pow(data.diamLatChnl[1], 2);
                // The discharge coefficient comes from a double logarithm of the summed pressures
                // around the branch over the squared approach velocity. With about 935,000 Pa on
                // each side and 1.09 m/s, beta ≈ 0.79 and the coefficient is ≈ 0.620.
                double beta = Math.log10(Math.log10(1 + (res.pressLeft[1] + res.pressRight[1]) / Math.pow(v[0] * data.heights[0] / h[1], 2)));
                disCoef[1] = 0.62 + 0.07 * beta - 0.088 * Math.pow(beta, 2);
                // EVALUATES DISCHARGE VELOCITIES AND DISCHARGE COEFFICIENTS ..........................................................................................................
                for (int i = 2; i <= data.numLatChnls; i++)
                {
                    // Each further discharge velocity follows from the previous one: w_i² =
                    // w_{i−1}² + Cd_{i−1}²/ρ × (change in summed pressure from branch i − 1 to i).
                    // When that would be negative, w_{i−1}² is raised to (1 + increment) times the
                    // value that makes it zero, so w_i comes out small but positive. A drop of 100
                    // Pa with Cd = 0.62 and ρ = 990 raises w_{i−1} to about 0.197 m/s and gives
                    // w_i ≈ 2 × 10^−4 m/s.
                    double increment = 0.000001D;
                    boolean badDischargeVelocity = true;
                    do
                    {
                        if (increment <= 0.5D)
                        {
                            if ((res.pressLeft[i] + res.pressRight[i]) - (res.pressLeft[i - 1] + res.pressRight[i - 1]) + Math.pow(w[i - 1], 2) * data.density / Math.pow(disCoef[i - 1], 2) < 0)
                            {
                                w[i - 1] = Math.sqrt(Math.abs((1 + increment) * ((res.pressLeft[i - 1] + res.pressRight[i - 1]) - (res.pressLeft[i] + res.pressRight[i])) * Math.pow(disCoef[i - 1], 2) / data.density));
                            }
                            double wSq = Math.pow(disCoef[i - 1], 2) / data.density * ((res.pressLeft[i] + res.pressRight[i]) - (res.pressLeft[i - 1] + res.pressRight[i - 1])) + Math.pow(w[i - 1], 2);
                            if (wSq > 0)
                            {
                                w[i] = Math.sqrt(wSq);
                                badDischargeVelocity = false;
                            } else
                            {
                                // increment doubles from 10^−6 after each failure; once it passes
                                // 0.5 the exception below ends the run.
                                increment *= 2D;
                            }
                        } else
                        {
                            throw new Exception("Cannot continue - intermediate result is a Not-a-Number one!");
                        } 
                    } while (badDischargeVelocity);
                    // The coefficient for branch i uses the approach velocity scaled to border
                    // h[i].
                    beta = Math.log10(Math.log10(1 + (res.pressLeft[i] + res.pressRight[i]) / Math.pow(v[i - 1] * data.heights[i - 1] / h[i], 2)));
                    disCoef[i] = 0.62D + 0.07D * beta - 0.088D * Math.pow(beta, 2);
                }
                // EVALUATES NEW VOLUME FLOW RATES ............................................................
                double lVDotTot = 0;
                // Start value for the running minimum; the smallest branch flow found replaces it.
                double minLVDot = 1000000;
                for (int i = 1; i <= data.numLatChnls; i++)
                {
                    // Flow of each branch from its discharge velocity and two-pipe area, then
                    // moved halfway back towards the previous value to damp the update: computed
                    // 0.003 and previous 0.00275 give 0.002875.
                    res.latFlows[i] = w[i] * Math.PI * Math.pow(data.diamLatChnl[i], 2) / 2;
                    res.latFlows[i] = res.latFlows[i] - (res.latFlows[i] - prevLatFlows[i]) / 2D;
                    lVDotTot += res.latFlows[i];
                    if (res.latFlows[i] < minLVDot)
                    {
                        minLVDot = res.latFlows[i];
                    }
                }
                // CHECKS IF ANY FLOW RATE IS NEGATIVE ..........................
                if (minLVDot < 0.0D)
                {
                    for (int i = 1; i <= data.numLatChnls; i++)
                    {
                        res.latFlows[i] = res.latFlows[i] - minLVDot;
                    }
                    lVDotTot -= minLVDot * data.numLatChnls;
                }
                // Scales the branch flows so they sum to the inlet flow, keeping their
                // proportions.
                if (lVDotTot != volFlowRates[0])
                {
                    for (int i = 1; i <= data.numLatChnls; i++)
                    {
                        res.latFlows[i] = res.latFlows[i] * volFlowRates[0] / lVDotTot;
                    }
                }
                // Section flows are rebuilt from the inlet downwards; the end section keeps its
                // zero.
                for (int i = 1; i < data.numLatChnls; i++)
                {
                    volFlowRates[i] = volFlowRates[i - 1] - res.latFlows[i];
                }
                // CHECKS IF FINAL SOLUTION HAS BEEN REACHED .................
                double ratio[] = new double[data.numLatChnls + 1];
                for (int i = 1; i <= data.numLatChnls; i++)
                {
                    ratio[i] = res.latFlows[i] / prevLatFlows[i];
                }
                // The pass is final once no branch flow has fallen below 0.9999 of its previous
                // value.
                notFinalSolution = false;
                for (int i = 1; i <= data.numLatChnls; i++)
                {
                    if (1 - ratio[i] > 0.0001)
                    {
                        notFinalSolution = true;
                        break;
                    }
                }
            } while (notFinalSolution);
            // EVALUATES AVERAGE PRESSURE DROP ...........................................................
            for (int i = 1; i <= data.numLatChnls; i++)
            {
                // For each branch: inlet pressure minus the mean static pressure around the
                // branch, plus the dynamic pressure of the discharge jet divided by Cd². The sum
                // is averaged over n below.
                res.avgPressDrop += res.pressRight[0] - (res.pressLeft[i] + res.pressRight[i]) / 2 + data.density * Math.pow(w[i], 2) / 2 / Math.pow(disCoef[i], 2);
            }
            res.avgPressDrop /= data.numLatChnls;
            // EVALUATES NON-UNIFORMITY .........................................................
            double lVDotMin = 1.1D * volFlowRates[0];
            double lVDotMax = -1.0D;
            for (int i = 1; i <= data.numLatChnls; i++)
            {
                if (res.latFlows[i] < lVDotMin)
                {
                    lVDotMin = res.latFlows[i];
                }
                if (lVDotMax < res.latFlows[i])
                {
                    lVDotMax = res.latFlows[i];
                }
            }
            // With 0.0025 and 0.003 m^3/s as the smallest and largest flows, this gives 100 × (1 −
            // 0.833) ≈ 16.7 %.
            res.nonUnif = 100D * (1.0D - lVDotMin / lVDotMax);
        } else
        {
            // isInputSane does not depend on the heights, so a rejected geometry fails on the
            // first shape and ends the run.
            throw new Exception("Implemented algorithm cannot be used for the given geometry! Branch cross-sections must be sufficiently small compared to the local distributor cross-sections and branches must be sufficiently far from each other.");
        }

        // RETURNS THE RESULT ......
        return res;

    }

    private double fVelocitySectionN(double vLi, double vRim, double gamma, double pRim, double rhoRim, double hi, double him) throws Exception
    {

        // Energy-equation residual between two cross-sections for a perfect gas under isentropic
        // change of state: kinetic energy plus enthalpy γ/(γ−1)·p/ρ must match on both sides, with
        // the density ratio taken from continuity as (him·vRim)/(hi·vLi). It is zero at the wanted
        // velocity vLi, and gamma must differ from 1.
        return Math.pow(vRim, 2) / 2 - Math.pow(vLi, 2) / 2 + gamma / (gamma - 1) * pRim / rhoRim * (1 - Math.pow(him / hi * vRim / vLi, gamma - 1));

    }

    private double fDiffVelocitySectionN(double vLi, double vRim, double gamma, double pRim, double rhoRim, double hi, double him) throws Exception
    {

        // Exact derivative of fVelocitySectionN with respect to vLi, used as the Newton slope.
        return -vLi + gamma * pRim / rhoRim * Math.pow(him / hi * vRim, gamma - 1) * 1 / Math.pow(vLi, gamma);

    }

    /**
     * Newton iteration for vLi starting from initialGuess. Each step subtracts the residual
     * divided by the slope, and the loop stops when a step moves vLi by no more than tol. Needing
     * more than maxIterations steps throws, which ends the sweep; callers pass 100 and the form's
     * tolerance.
     */
    private double newtonsMethodForSection(double tol, int maxIterations, double initialGuess, double vRim, double gamma, double pRim, double rhoRim, double hi, double him) throws Exception
    {

        double val, vLiOld, vLi;
        int itsCnt = 0;

        vLi = initialGuess;
        do
        {
            itsCnt++;
            if (itsCnt <= maxIterations)
            {
                val = fVelocitySectionN(vLi, vRim, gamma, pRim, rhoRim, hi, him);
                vLiOld = vLi;
                vLi -= val / fDiffVelocitySectionN(vLi, vRim, gamma, pRim, rhoRim, hi, him);
            } else
            {
                throw new Exception("Maximum number of iterations has been exceeded during evaluation of mean fluid velocity just upstream of a branch!");
            }
        } while (Math.abs(vLiOld - vLi) > tol);
        return vLi;

    }

    private double fVelocityLatFlowN(double pLi, double rhoLi, double Qmi, double Qmim, double vLi, double vRi, double gamma, double di, double b, double hi) throws Exception
    {

        // Residual for the velocity just after a branch. The isentropic pressure–density relation,
        // with the density ratio (Qmi·vLi)/(Qmim·vRi) from continuity, must agree with the
        // static-regain rise of p/ρ. The regain coefficient is the same expression as in the
        // models, 0.78 plus phi times log10(vLi/(vLi − vRi)), so vRi must stay below vLi.
        return pLi / rhoLi * (Math.pow(Qmi / Qmim * vLi / vRi, gamma - 1) - 1) - (0.78 + (0.284 + 0.098 * Math.log10(Math.sqrt(Math.PI * Math.pow(di, 2) / 2D / b / hi))) * Math.log10(vLi / (vLi - vRi))) * (gamma - 1) / 2 / gamma * (Math.pow(vLi, 2) - Math.pow(vRi, 2));

    }

    private double fDiffVelocityLatFlowN(double pLi, double rhoLi, double Qmi, double Qmim, double vLi, double vRi, double gamma, double di, double b, double hi) throws Exception
    {

        // Exact derivative of fVelocityLatFlowN with respect to vRi, including the change of the
        // regain coefficient with vRi.
        double vLiPowerg = Math.pow(Qmi * vLi / Qmim, gamma - 1);
        return -pLi / rhoLi * (gamma - 1) / Math.pow(vRi, gamma) * vLiPowerg + (1 - gamma) / gamma * (-0.78 * vRi + (0.284 + 0.098 * Math.log10(Math.sqrt(Math.PI * Math.pow(di, 2) / 2 / b / hi))) / 2 * ((Math.pow(vLi, 2) - Math.pow(vRi, 2)) / (vLi - vRi) / Math.log(10) - 2 * vRi * Math.log10(vLi / (vLi - vRi))));

    }

    /**
     * Same Newton scheme as newtonsMethodForSection, solving for vRi. Callers start it at 0.95 ×
     * vLi, just below the approach velocity as the regain logarithm requires.
     */
    private double newtonsMethodForLatFlow(double tol, int maxIterations, double initialGuess, double pLi, double rhoLi, double Qmi, double Qmim, double vLi, double gamma, double di, double b, double hi) throws Exception
    {

        double val, vRiOld, vRi;
        int itsCnt = 0;

        vRi = initialGuess;
        do
        {
            itsCnt++;
            if (itsCnt <= maxIterations)
            {
                val = fVelocityLatFlowN(pLi, rhoLi, Qmi, Qmim, vLi, vRi, gamma, di, b, hi);
                vRiOld = vRi;
                vRi -= val / fDiffVelocityLatFlowN(pLi, rhoLi, Qmi, Qmim, vLi, vRi, gamma, di, b, hi);
            } else
            {
                throw new Exception("Maximum number of iterations has been exceeded during evaluation of mean fluid velocity just downstream of a branch!");
            }
        } while (Math.abs(vRiOld - vRi) > tol);
        return vRi;

    }

    // COMPUTES THE PROBLEM
    private Result computeCompressible(InitialData data) throws Exception
    {

        // AUXILIARY VARIABLES AND ARRAYS
        double prevLatFlows[] = new double[data.numLatChnls + 1];
        // Compressible model for one profile. It marches branch by branch along the channel with
        // isentropic changes of state between cross-sections. From the inlet state it solves the
        // velocity just before branch 1, subtracts friction over half the inlet section, derives
        // the density, then solves the velocity just after the branch and applies static regain.
        // Discharge velocities, flow updates, the convergence test and the outputs follow the
        // incompressible scheme, using mass flows and the mean density around each branch.
        double vL[] = new double[data.numLatChnls + 1];
        // vL and rhoL hold the state just before branch i, vR and rhoR the state just after it,
        // and vM and rhoM the mid-height state of section i. Index 0 of vR and rhoR is the inlet
        // state.
        double vR[] = new double[data.numLatChnls + 1];
        double vM[] = new double[data.numLatChnls + 1];
        double hydDiam[] = new double[data.numLatChnls + 1];
        double reynoldsNo[] = new double[data.numLatChnls + 1];
        double coefStRegain[] = new double[data.numLatChnls + 1];
        double f[] = new double[data.numLatChnls + 1];
        double w[] = new double[data.numLatChnls + 1];
        double disCoef[] = new double[data.numLatChnls + 1];
        double massFlowRates[] = new double[data.numLatChnls + 1];
        double rhoL[] = new double[data.numLatChnls + 1];
        double rhoR[] = new double[data.numLatChnls + 1];
        double rhoM[] = new double[data.numLatChnls + 1];
        // RESULT ...........................
        Result res = null;
        // ITERATION COUNTER ...............
        int iterations = 0;

        if (isInputSane(data))
        {
            // PREPARES THE RESULT OBJECT...........................................................................
            res = new Result(data.heights, true);
            // INITIALIZES MASS FLOW RATES ......................................................................
            massFlowRates[0] = data.massFlowRate;
            res.pressRight[0] = data.inletPressure;
            rhoR[0] = data.density;
            // Inlet state at the mid-height of section 0 uses the entered density and pressure,
            // and vR[0] = ṁ/(ρ·b·H0). With the defaults this is 54.45/(990 × 0.169 × 0.3) ≈ 1.085
            // m/s.
            vR[0] = massFlowRates[0] / rhoR[0] / data.width / data.heights[0];
            for (int i = 1; i <= data.numLatChnls; i++)
            {
                // Equal initial split up to index n, so the end section gets 0.
                massFlowRates[i] = massFlowRates[0] * (data.numLatChnls - i) / data.numLatChnls;
            }
            // EVALUATES HEIGHTS IN THE SECTION BORDERS ..........................................................
            double h[] = new double[data.numLatChnls + 1];
            for (int i = 1; i <= data.numLatChnls; i++)
            {
                h[i] = (data.heights[i - 1] * data.lengths[i] + data.heights[i] * data.lengths[i - 1]) / (data.lengths[i - 1] + data.lengths[i]);
            }
            // STARTS THE ITERATION LOOP ... 
            boolean notFinalSolution;
            do
            {

                // INCREMENTS AND CHECKS THE ITERATION COUNTER ................................................
                iterations++;
                if (iterations > 1000)
                {
                    throw new Exception("Could not converge in 1000 iterations!");
                }
                // STORES CURRENT LATERAL MASS FLOW RATES .....................................................
                for (int i = 1; i <= data.numLatChnls; i++)
                {
                    prevLatFlows[i] = massFlowRates[i - 1] - massFlowRates[i];
                }
                // EVALUATES INLET STATE: HYDRAULIC DIAMETER, REYNOLDS NUMBER, FRICTION FACTOR AND VELOCITY AND DENSITY UPSTREAM THE FIRST BRANCH..............................
                // HYDRAULIC DIAMETER AND REYNOLDS NUMBER .....................................................................
                hydDiam[0] = 2 * data.width * data.heights[0] / (data.width + data.heights[0]);
                reynoldsNo[0] = vR[0] * hydDiam[0] * rhoR[0] / data.dynamicViscosity;
                // FRICTION FACTOR ............................................................................................................................................
                double fa = Math.pow(-2.457 * Math.log(Math.pow(7 / reynoldsNo[0], 0.9) + 0.27 * data.roughness / hydDiam[0]), 16);
                double fb = Math.pow(37530 / reynoldsNo[0], 16);
                f[0] = 8 * Math.pow(Math.pow(8 / reynoldsNo[0], 12) + 1 / Math.pow(fa + fb, (double)3 / 2), (double)1 / 12);
                // VELOCITY UPSTREAM THE FIRST BRANCH .........................................................................................................................................
                vL[1] = newtonsMethodForSection(data.tolerance, 100, vR[0], vR[0], data.heatCapacityRatio, res.pressRight[0], rhoR[0], h[1], data.heights[0]);
                // PRESSURE UPSTREAM THE FIRST BRANCH .........................................................................................................................................
                res.pressLeft[1] = ((Math.pow(vR[0], 2) - Math.pow(vL[1], 2)) / 2 + data.heatCapacityRatio / (data.heatCapacityRatio - 1) * res.pressRight[0] / rhoR[0]) * ((data.heatCapacityRatio - 1) * rhoR[0] * vR[0] * data.heights[0]) / (data.heatCapacityRatio * vL[1] * h[1]);
                res.pressLeft[1] -= f[0] * data.lengths[0] / 2 / hydDiam[0] * rhoR[0] * Math.pow(vR[0], 2) / 2;
                // DENSITY UPSTREAM THE FIRST BRANCH ..........................................................................................................................................
                rhoL[1] = res.pressLeft[1] / ((data.heatCapacityRatio - 1) * (Math.pow(vR[0], 2) - Math.pow(vL[1], 2)) / 2 / data.heatCapacityRatio + res.pressRight[0] / rhoR[0]);
                // VELOCITY DOWNSTREAM THE FIRST BRANCH .........................................................................................................................................
                vR[1] = newtonsMethodForLatFlow(data.tolerance, 100, 0.95D * vL[1], res.pressLeft[1], rhoL[1], massFlowRates[1], massFlowRates[0], vL[1], data.heatCapacityRatio, data.diamLatChnl[1], data.width, h[1]);
                // STATIC REGAIN COEFFICIENT ON THE FIRST BRANCH ................................................................................................................................
                double phi = 0.284 + 0.098 * Math.log10(Math.sqrt(Math.PI * Math.pow(data.diamLatChnl[1], 2) / 2 / data.width / h[1]));
                coefStRegain[1] = 0.78 + phi * Math.log10(vL[1] / (vL[1] - vR[1]));
                // DENSITY DOWN-STREAM THE FIRST BRANCH .........................................................................................................................................
                rhoR[1] = rhoL[1] * massFlowRates[1] / massFlowRates[0] * vL[1] / vR[1];
                // PRESSURE DOWN-STREAM THE FIRST BRANCH ...........................................................................................................................................
                res.pressRight[1] = rhoR[1] * (coefStRegain[1] * (data.heatCapacityRatio - 1) / 2 / data.heatCapacityRatio * (Math.pow(vL[1], 2) - Math.pow(vR[1], 2)) + res.pressLeft[1] / rhoL[1]);
                // EVALUATES STATES AROUND THE NEXT BRANCH, HYDRAULIC DIAMETER AND FRICTION FACTOR FOR EVERY FURTHER SECTION ..............
                for (int i = 1; i <= data.numLatChnls - 1; i++)
                {
                    // VELOCITY INSIDE SECTION i ..............................................
                    vM[i] = newtonsMethodForSection(data.tolerance, 100, vR[i], vR[i], data.heatCapacityRatio, res.pressRight[i], rhoR[i], data.heights[i], h[i]);
                    // PRESSURE INSIDE SECTION i ..............................................
                    double pMi = ((Math.pow(vR[i], 2) - Math.pow(vM[i], 2)) / 2 + data.heatCapacityRatio / (data.heatCapacityRatio - 1) * res.pressRight[i] / rhoR[i]) * ((data.heatCapacityRatio - 1) * rhoR[i] * vR[i] * h[i]) / (data.heatCapacityRatio * vM[i] * data.heights[i]);
                    // DENSITY INSIDE SECTION i ...............................................
                    rhoM[i] = pMi / ((data.heatCapacityRatio - 1) * (Math.pow(vR[i], 2) - Math.pow(vM[i], 2)) / 2D / data.heatCapacityRatio + res.pressRight[i] / rhoR[i]);
                    // HYDRAULIC DIAMETER INSIDE SECTION i ....................................
                    hydDiam[i] = 2 * data.width * data.heights[i] / (data.width + data.heights[i]);
                    // REYNOLDS NUMBER INSIDE SECTION i .......................................
                    reynoldsNo[i] = vM[i] * hydDiam[i] * rhoM[i] / data.dynamicViscosity;
                    // FRICTION FACTOR INSIDE SECTION i .......................................
                    fa = Math.pow(-2.457 * Math.log(Math.pow(7 / reynoldsNo[i], 0.9) + 0.27 * data.roughness / hydDiam[i]), 16);
                    // Each section i from 1 to n − 1 is taken from the state just after branch i
                    // to its mid-height. The velocity, pressure and density there set the
                    // section's Reynolds number and friction factor. The section is then taken on
                    // to the state just before branch i + 1, with vM as the first guess.
                    fb = Math.pow(37530 / reynoldsNo[i], 16);
                    f[i] = 8 * Math.pow(Math.pow(8 / reynoldsNo[i], 12) + 1 / Math.pow(fa + fb, (double) 3 / 2), (double) 1 / 12);
                    // VELOCITY UPSTREAM THE NEXT BRANCH ......................................
                    vL[i + 1] = newtonsMethodForSection(data.tolerance, 100, vM[i], vR[i], data.heatCapacityRatio, res.pressRight[i], rhoR[i], h[i + 1], h[i]);
                    // PRESSURE UPSTREAM THE NEXT BRANCH ......................................
                    res.pressLeft[i + 1] = ((Math.pow(vR[i], 2) - Math.pow(vL[i + 1], 2)) / 2 + data.heatCapacityRatio / (data.heatCapacityRatio - 1) * res.pressRight[i] / rhoR[i]) * ((data.heatCapacityRatio - 1) * rhoR[i] * vR[i] * h[i]) / (data.heatCapacityRatio * vL[i + 1] * h[i + 1]);
                    // Friction over the full length of section i uses the mid-height density and
                    // velocity.
                    res.pressLeft[i + 1] -= f[i] * data.lengths[i] / hydDiam[i] * rhoM[i] * Math.pow(vM[i], 2) / 2;
                    // DENSITY UPSTREAM THE NEXT BRANCH .......................................
                    rhoL[i + 1] = res.pressLeft[i + 1] / ((data.heatCapacityRatio - 1) * (Math.pow(vR[i], 2) - Math.pow(vL[i + 1], 2)) / 2 / data.heatCapacityRatio + res.pressRight[i] / rhoR[i]);
                    // VELOCITY DOWNSTREAM THE NEXT BRANCH (ZERO BEHIND THE LAST ONE) ........
                    if (i < data.numLatChnls - 1)
                    {
                        // Velocity just after branch i + 1, started at 0.95 × vL[i + 1].
                        vR[i + 1] = newtonsMethodForLatFlow(data.tolerance, 100, 0.95D * vL[i + 1], res.pressLeft[i + 1], rhoL[i + 1], massFlowRates[i + 1], massFlowRates[i], vL[i + 1], data.heatCapacityRatio, data.diamLatChnl[i + 1], data.width, h[i + 1]);
                    } else
                    {
                        // Nothing flows on after the last branch, so the velocity there is 0. The
                        // regain coefficient then becomes exactly 0.78, because log10(vL/vL) = 0.
                        vR[i + 1] = 0;
                    }
                    // STATIC REGAIN COEFFICIENT ON THE NEXT BRANCH ...........................
                    phi = 0.284 + 0.098 * Math.log10(Math.sqrt(Math.PI * Math.pow(data.diamLatChnl[i + 1], 2) / 2 / data.width / h[i + 1]));
                    coefStRegain[i + 1] = 0.78 + phi * Math.log10(vL[i + 1] / (vL[i + 1] - vR[i + 1]));
                    // DENSITY DOWN-STREAM THE NEXT BRANCH .....................................
                    if (i < data.numLatChnls - 1)
                    {
                        // Continuity across branch i + 1, as for branch 1.
                        rhoR[i + 1] = rhoL[i + 1] * massFlowRates[i + 1] / massFlowRates[i] * vL[i + 1] / vR[i + 1];
                    } else
                    {
                        // With vR = 0 the continuity ratio cannot be used, so the density ratio
                        // across the previous branch is carried over.
                        rhoR[i + 1] = rhoL[i + 1] * rhoR[i] / rhoL[i];
                    }
                    // PRESSURE DOWN-STREAM THE NEXT BRANCH ......................................
                    res.pressRight[i + 1] = rhoR[i + 1] * (coefStRegain[i + 1] * (data.heatCapacityRatio - 1) / 2 / data.heatCapacityRatio * (Math.pow(vL[i + 1], 2) - Math.pow(vR[i + 1], 2)) + res.pressLeft[i + 1] / rhoL[i + 1]);
                }
                // EVALUATES FIRST DISCHARGE VELOCITY ..........................................................................................
                w[1] = 4 * (massFlowRates[0] - massFlowRates[1]) / (rhoL[1] + rhoR[1]) / Math.PI / Math.pow(data.diamLatChnl[1], 2);
                // The squared approach velocity here is vL[1]², which is already at the border.
                double beta = Math.log10(Math.log10(1 + (res.pressLeft[1] + res.pressRight[1]) / Math.pow(vL[1], 2)));
                disCoef[1] = 0.62 + 0.07 * beta - 0.088 * Math.pow(beta, 2);
                // EVALUATES DISCHARGE VELOCITIES AND DISCHARGE COEFFICIENTS, EXCEPT FIRST ONE...................................................................................
                for (int i = 2; i <= data.numLatChnls; i++)
                {
                    double increment = 0.000001;
                    boolean badDischargeVelocity = true;
                    do
                    {
                        if (increment <= 0.5)
                        {
                            if ((res.pressLeft[i] + res.pressRight[i]) - (res.pressLeft[i - 1] + res.pressRight[i - 1]) + (rhoL[i - 1] + rhoR[i - 1]) * Math.pow(w[i - 1], 2) / 2 / Math.pow(disCoef[i - 1], 2) < 0)
                            {
                                // The factor on the square is fixed at 1.000001, so increment only
                                // counts retries: starting at 10^−6 and doubling, it passes 0.5
                                // after nineteen failures, and the exception follows.
                                w[i - 1] = Math.sqrt(Math.abs(1.000001 * ((res.pressLeft[i - 1] + res.pressRight[i - 1]) - (res.pressLeft[i] + res.pressRight[i])) * Math.pow(disCoef[i - 1], 2) * 2 / (rhoL[i - 1] + rhoR[i - 1])));
                            }
                            // Energy balance between branches with mean densities: w_i² = 2Cd²/(ρL
                            // + ρR)_i × Δp + ((ρL + ρR)_{i−1}/(ρL + ρR)_i)·w_{i−1}².
                            double wSq = Math.pow(disCoef[i - 1], 2) * 2 / (rhoL[i] + rhoR[i]) * ((res.pressLeft[i] + res.pressRight[i]) - (res.pressLeft[i - 1] + res.pressRight[i - 1])) + (rhoL[i - 1] + rhoR[i - 1]) / (rhoL[i] + rhoR[i]) * Math.pow(w[i - 1], 2);
                            if (wSq > 0)
                            {
                                w[i] = Math.sqrt(wSq);
                                badDischargeVelocity = false;
                            } else
                            {
                                increment *= 2D;
                            }
                        } else
                        {
                            throw new Exception("Cannot continue - intermediate result is a Not-a-Number one!");
                        } 
                    } while (badDischargeVelocity);
                    beta = Math.log10(Math.log10(1 + (res.pressLeft[i] + res.pressRight[i]) / Math.pow(vL[i], 2)));
                    disCoef[i] = 0.62 + 0.07 * beta - 0.088 * Math.pow(beta, 2);
                }
                // EVALUATES NEW MASS FLOW RATES ............................................................
                double lmDotTot = 0;
                double minLmDot = 1000000;
                for (int i = 1; i <= data.numLatChnls; i++)
                {
                    // Mass flow of a branch is mean density × discharge velocity × two-pipe area,
                    // then averaged with the previous value as in the incompressible model.
                    res.latFlows[i] = (rhoL[i] + rhoR[i]) / 2 * w[i] * Math.PI * Math.pow(data.diamLatChnl[i], 2) / 2;
                    res.latFlows[i] = res.latFlows[i] - (res.latFlows[i] - prevLatFlows[i]) / 2D;
                    lmDotTot += res.latFlows[i];
                    if (res.latFlows[i] < minLmDot)
                    {
                        minLmDot = res.latFlows[i];
                    }
                }
                // CHECKS IF ANY FLOW RATE IS NEGATIVE ..........................
                if (minLmDot < 0.0D)
                {
                    for (int i = 1; i <= data.numLatChnls; i++)
                    {
                        res.latFlows[i] = res.latFlows[i] - minLmDot;
                    }
                    lmDotTot -= minLmDot * data.numLatChnls;
                }
                if (lmDotTot != massFlowRates[0])
                {
                    for (int i = 1; i <= data.numLatChnls; i++)
                    {
                        // Scales the branch flows to the inlet mass flow, keeping their
                        // proportions.
                        res.latFlows[i] = res.latFlows[i] * massFlowRates[0] / lmDotTot;
                    }
                }
                for (int i = 1; i < data.numLatChnls; i++)
                {
                    // Section mass flows are rebuilt from the inlet; massFlowRates[n] stays 0.
                    massFlowRates[i] = massFlowRates[i - 1] - res.latFlows[i];
                }
                // CHECK IF FINAL SOLUTION HAS BEEN REACHED .................
                double ratio[] = new double[data.numLatChnls + 1];
                for (int i = 1; i <= data.numLatChnls; i++)
                {
                    ratio[i] = res.latFlows[i] / prevLatFlows[i];
                }
                notFinalSolution = false;
                for (int i = 1; i <= data.numLatChnls; i++)
                {
                    if (1 - ratio[i] > 0.0001)
                    {
                        notFinalSolution = true;
                        break;
                    }
                }
            } while (notFinalSolution);
            // EVALUATES AVERAGE PRESSURE DROP ...........................................................
            for (int i = 1; i <= data.numLatChnls; i++)
            {
                // Same average pressure drop as the incompressible model, using the mean density
                // around each branch.
                res.avgPressDrop += res.pressRight[0] - (res.pressLeft[i] + res.pressRight[i]) / 2 + (rhoL[i] + rhoR[i]) / 2 * Math.pow(w[i], 2) / 2 / Math.pow(disCoef[i], 2);
            }
            res.avgPressDrop /= data.numLatChnls;
            // EVALUATES NON-UNIFORMITY .........................................................
            double QmlMin = 1.1D * massFlowRates[0];
            double QmlMax = -1.0D;
            for (int i = 1; i <= data.numLatChnls; i++)
            {
                if (res.latFlows[i] < QmlMin)
                {
                    QmlMin = res.latFlows[i];
                }
                if (QmlMax < res.latFlows[i])
                {
                    QmlMax = res.latFlows[i];
                }
            }
            res.nonUnif = 100 * (1 - QmlMin / QmlMax);
        } else
        {
            // As in the incompressible model, this rejection ends the whole sweep at its first
            // shape.
            throw new Exception("Implemented algorithm cannot be used for the given geometry! Branch cross-sections must be sufficiently small compared to the local distributor cross-sections and branches must be sufficiently far from each other.");
        }

        // RETURNS THE RESULT ......
        return res;

    }

}
