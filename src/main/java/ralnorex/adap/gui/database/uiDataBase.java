/*
 * Shows a Swing window where the user lists data files with a format for each, picks a distance
 * function, builds a DataBase from those files and saves its tree to a chosen file. Create and
 * Save each run their slow DataBase call on a new thread and hand every widget update back to the
 * event thread through EventQueue.invokeLater. While Create runs, a ProgressMonitorTask polls the
 * shared dataBase and feeds a percentage to the progress bar through propertyChange. The status
 * field records whether a run is active so Close can ask before exiting. Save works on the
 * dataBase that the last Create built.
 */
package ralnorex.adap.gui.database;

import ralnorex.adap.common.parsers.Parser;
import ralnorex.adap.datamodel.DataBase;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * This class provides a basic interface between user and a {@link DataBase}.
 */
public class uiDataBase extends JFrame implements PropertyChangeListener {
    
    /**
     * Used as the window title and as the title of every dialog the window opens.
     */
    private static final String TITLE = "ADAP DataBase Management";
    
    /**
     * The two values that status takes.
     */
    private static final int WAITING = 0;
    private static final int WORKING = 1;
    
    /**
     * Null until the first Create; each Create that goes ahead replaces it with a fresh DataBase.
     * The monitor thread, the Create and Save threads and updateInfo all read it.
     */
    private DataBase dataBase;
    /**
     * The poller started by the most recent Create; the finally block of that run cancels it.
     */
    private ProgressMonitorTask monitor;
    /**
     * WORKING while a create or save thread runs, WAITING otherwise. The Close button checks it
     * before exiting. Read and written on the event thread only.
     */
    private int status;
    
    private Integer fileType = null;
    /**
     * Null until a radio button is clicked, and Create refuses to start while it is null. Holds
     * one of DataBase's distance constants and is passed to processData.
     */
    private Integer distanceType = null;
    
    /**
     * Cell editor for the File Type column; its choices come from Parser.ALL_FILE_FORMATS, and the
     * chosen text is what Create later passes to readDataFiles as the format.
     */
    private JComboBox comboBoxEditor = new JComboBox(Parser.ALL_FILE_FORMATS);
    private ButtonGroup buttonGroupDistance;
    private JButton jButtonAddFile;
    private JButton jButtonClose;
    private JButton jButtonCreate;
    private JButton jButtonRemove;
    private JButton jButtonSave;
    private JLabel jLabelInfo;
    private JPanel jPanelDataBaseManagement;
    private JPanel jPanelDataBaseManagementButtons;
    private JPanel jPanelDistance;
    private JPanel jPanelFileManagement;
    private JPanel jPanelFilesManagementButtons;
    private JPanel jPanelInfo;
    private JProgressBar jProgressBar;
    private JRadioButton jRadioButtonDotProductDistance;
    private JRadioButton jRadioButtonEuclideanDistance;
    private JRadioButton jRadioButtonWeightedDotProductDistance;
    private JScrollPane jScrollPaneFiles;
    private JTable jTableFiles;

    /**
     * Polls dataBase every TIME_INTERVAL milliseconds and republishes its progress as SwingWorker
     * progress, which SwingWorker delivers to propertyChange on the event thread. It runs until
     * cancelled.
     */
    private class ProgressMonitorTask extends SwingWorker<Void, Void> {
        /**
         * Milliseconds between two polls.
         */
        private static final int TIME_INTERVAL = 300;
        @Override
        public Void doInBackground() {
            // Starts the bar empty.
            setProgress(0);
            try {
                // Ends once cancelled; cancel(true) also interrupts the sleep, and the empty catch
                // below then ends the thread.
                while (!isCancelled()) {
                    Thread.sleep(TIME_INTERVAL);
                    // The check is needed because Create calls execute before it assigns the new
                    // DataBase.
                    if (dataBase != null) {
                        // A fraction of 0.374 gives 37.4, rounded to 37. SwingWorker.setProgress
                        // throws IllegalArgumentException outside 0 to 100, so this value has to
                        // stay in that range.
                        int progress = (int) Math.round(100 * dataBase.getProgress());
                        progress = (progress == 0) ? 2 : progress; // Report at least 2 while no progress is available
                        setProgress(progress);
                    }
                }
            } catch (InterruptedException e) {
            }
            // Void work with no result.
            return null;
        }
    }
    /**
     * Creates new form uiDataBase
     */
    public uiDataBase() {
        // status starts at WAITING, so Close exits at once until a run begins.
        initComponents();
        status = WAITING;
    }

    /**
     * Builds every widget and wires each button and radio button to its handler. The file panel
     * puts the table in the centre, Add and Remove on the right and the distance row at the
     * bottom. The database panel below holds the info label, the progress bar and Create, Save and
     * Close.
     */
    private void initComponents() {

        buttonGroupDistance = new ButtonGroup();
        jPanelFileManagement = new JPanel();
        jPanelFilesManagementButtons = new JPanel();
        jButtonAddFile = new JButton();
        jButtonRemove = new JButton();
        jPanelDistance = new JPanel();
        jRadioButtonEuclideanDistance = new JRadioButton();
        jRadioButtonDotProductDistance = new JRadioButton();
        jRadioButtonWeightedDotProductDistance = new JRadioButton();
        jScrollPaneFiles = new JScrollPane();
        jTableFiles = new JTable();
        jPanelDataBaseManagement = new JPanel();
        jPanelDataBaseManagementButtons = new JPanel();
        jButtonCreate = new JButton();
        jButtonSave = new JButton();
        jButtonClose = new JButton();
        jPanelInfo = new JPanel();
        jLabelInfo = new JLabel();
        jProgressBar = new JProgressBar();

        // Closing the window from its frame exits the JVM directly and does not go through the
        // status check in the Close handler.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle(TITLE);

        jPanelFileManagement.setBorder(javax.swing.BorderFactory.createTitledBorder("File Management"));
        jPanelFileManagement.setName(""); // NOI18N
        jPanelFileManagement.setLayout(new java.awt.BorderLayout());

        jButtonAddFile.setText("Add");
        jButtonAddFile.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddFileActionPerformed(evt);
            }
        });

        jButtonRemove.setText("Remove");
        jButtonRemove.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRemoveActionPerformed(evt);
            }
        });

        // Add and Remove are each 100 pixels wide. The trailing gap of minimum 0 and preferred 359
        // gives the column its height and keeps both buttons at the top.
        GroupLayout jPanelFilesManagementButtonsLayout = new GroupLayout(jPanelFilesManagementButtons);
        jPanelFilesManagementButtons.setLayout(jPanelFilesManagementButtonsLayout);
        jPanelFilesManagementButtonsLayout.setHorizontalGroup(
            jPanelFilesManagementButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelFilesManagementButtonsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelFilesManagementButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelFilesManagementButtonsLayout.createSequentialGroup()
                        .addComponent(jButtonAddFile, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanelFilesManagementButtonsLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonRemove, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        jPanelFilesManagementButtonsLayout.setVerticalGroup(
            jPanelFilesManagementButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelFilesManagementButtonsLayout.createSequentialGroup()
                .addComponent(jButtonAddFile)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jButtonRemove)
                .addGap(0, 359, Short.MAX_VALUE))
        );

        jPanelFileManagement.add(jPanelFilesManagementButtons, java.awt.BorderLayout.LINE_END);

        // All three radio buttons share one group, so selecting one clears the others. None is
        // selected at start, which is why distanceType begins null.
        buttonGroupDistance.add(jRadioButtonEuclideanDistance);
        jRadioButtonEuclideanDistance.setText("Euclidean Distance");
        jRadioButtonEuclideanDistance.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonEuclideanDistanceActionPerformed(evt);
            }
        });

        buttonGroupDistance.add(jRadioButtonDotProductDistance);
        jRadioButtonDotProductDistance.setText("Dot-Product Distance");
        jRadioButtonDotProductDistance.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonDotProductDistanceActionPerformed(evt);
            }
        });

        buttonGroupDistance.add(jRadioButtonWeightedDotProductDistance);
        jRadioButtonWeightedDotProductDistance.setText("Weighted Dot-Product Distance");
        jRadioButtonWeightedDotProductDistance.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonWeightedDotProductDistanceActionPerformed(evt);
            }
        });

        GroupLayout jPanelDistanceLayout = new GroupLayout(jPanelDistance);
        jPanelDistance.setLayout(jPanelDistanceLayout);
        jPanelDistanceLayout.setHorizontalGroup(
            jPanelDistanceLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelDistanceLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jRadioButtonEuclideanDistance)
                .addGap(18, 18, 18)
                .addComponent(jRadioButtonDotProductDistance)
                .addGap(18, 18, 18)
                .addComponent(jRadioButtonWeightedDotProductDistance)
                .addContainerGap(226, Short.MAX_VALUE))
        );
        jPanelDistanceLayout.setVerticalGroup(
            jPanelDistanceLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelDistanceLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelDistanceLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonEuclideanDistance)
                    .addComponent(jRadioButtonDotProductDistance)
                    .addComponent(jRadioButtonWeightedDotProductDistance))
                .addContainerGap(-1, Short.MAX_VALUE))
        );

        jPanelFileManagement.add(jPanelDistance, java.awt.BorderLayout.PAGE_END);

        // Sorting changes only the view order. Remove converts the selected view row to a model
        // row, and Create reads rows in model order whatever the sort.
        jTableFiles.setAutoCreateRowSorter(true);
        // Starts empty; Add appends rows. Column 0 holds the format text and column 1 the file
        // path.
        jTableFiles.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "File Type", "File Name"
            }
        ) {
            // Both columns report String, so the sorter compares them as text.
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class
            };

            @Override
            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }
        });
        // Only column 0 gets the combo box. Column 1 keeps the default text editor, so a path can
        // also be edited by hand.
        jTableFiles.getColumn("File Type").setCellEditor(new DefaultCellEditor(comboBoxEditor));
        jScrollPaneFiles.setViewportView(jTableFiles);

        jPanelFileManagement.add(jScrollPaneFiles, java.awt.BorderLayout.CENTER);

        jPanelDataBaseManagement.setBorder(javax.swing.BorderFactory.createTitledBorder("DataBase Management"));
        jPanelDataBaseManagement.setLayout(new java.awt.BorderLayout());

        jButtonCreate.setText("Create");
        jButtonCreate.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCreateActionPerformed(evt);
            }
        });

        jButtonSave.setText("Save");
        jButtonSave.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSaveActionPerformed(evt);
            }
        });

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCloseActionPerformed(evt);
            }
        });

        GroupLayout jPanelDataBaseManagementButtonsLayout = new GroupLayout(jPanelDataBaseManagementButtons);
        jPanelDataBaseManagementButtons.setLayout(jPanelDataBaseManagementButtonsLayout);
        jPanelDataBaseManagementButtonsLayout.setHorizontalGroup(
            jPanelDataBaseManagementButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelDataBaseManagementButtonsLayout.createSequentialGroup()
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonCreate, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jButtonSave, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jButtonClose, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
        );
        jPanelDataBaseManagementButtonsLayout.setVerticalGroup(
            jPanelDataBaseManagementButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelDataBaseManagementButtonsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelDataBaseManagementButtonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonSave)
                    .addComponent(jButtonClose)
                    .addComponent(jButtonCreate))
                .addContainerGap(-1, Short.MAX_VALUE))
        );

        jPanelDataBaseManagement.add(jPanelDataBaseManagementButtons, java.awt.BorderLayout.LINE_END);

        jPanelInfo.setLayout(new java.awt.BorderLayout());

        // The label sits on the left and the progress bar fills the remaining width.
        jPanelInfo.add(jLabelInfo, java.awt.BorderLayout.LINE_START);

        // Hidden until Create or Save starts, and hidden again when that run ends.
        jProgressBar.setVisible(false);
        jProgressBar.setString("");
        jPanelInfo.add(jProgressBar, java.awt.BorderLayout.CENTER);

        jPanelDataBaseManagement.add(jPanelInfo, java.awt.BorderLayout.CENTER);

        // The file panel stretches both ways to fill the window, and the database panel keeps its
        // preferred height below it.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanelDataBaseManagement, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelFileManagement, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanelFileManagement, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jPanelDataBaseManagement, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // pack sizes the frame from its preferred sizes; a null argument to setLocationRelativeTo
        // centres it on the screen.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Appends a row holding a placeholder in the format column and the chosen path, so the user
     * still has to pick a format in the combo box. Cancelling the dialog adds nothing, and
     * choosing the same file twice adds a second row.
     */
    private void jButtonAddFileActionPerformed(ActionEvent evt) {
        final JFileChooser fc = new JFileChooser();
        int returnVal = fc.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            DefaultTableModel model = (DefaultTableModel) jTableFiles.getModel();
            model.addRow(new Object[]{"Choose File Format...", file.getPath()});
            jTableFiles.setModel(model);
        }
    }

    /**
     * Removes the first selected row, if any. getSelectedRow returns -1 when nothing is selected,
     * and then nothing is removed.
     */
    private void jButtonRemoveActionPerformed(ActionEvent evt) {
        DefaultTableModel model = (DefaultTableModel) jTableFiles.getModel();
        int selectedRow = jTableFiles.getSelectedRow();
        if (selectedRow >= 0) {
            // The table may be sorted, so map the view row to the model row
            model.removeRow(jTableFiles.convertRowIndexToModel(selectedRow));
        }
    }

    /**
     * While a run is active, Yes keeps the window open. No, or closing the dialog, exits, which
     * also ends any running thread.
     */
    private void jButtonCloseActionPerformed(ActionEvent evt) {
        if (status == WORKING) {
            int reply = JOptionPane.showConfirmDialog(this, "One of the tasks is not finished yet. Wait until it is finished?", TITLE, JOptionPane.YES_NO_OPTION);
            if (reply == JOptionPane.YES_OPTION) {
                return;
            }
        }
        System.exit(0);
    }

    /**
     * Checks that files and a distance are present and asks before replacing an existing database.
     * It then starts a new monitor, creates the DataBase, locks the buttons and runs reading and
     * processing on a new thread. The finally block of that thread restores the window through
     * invokeLater.
     */
    private void jButtonCreateActionPerformed(ActionEvent evt) {
        final DefaultTableModel model = (DefaultTableModel) jTableFiles.getModel();
        final int fileCount = model.getRowCount();
        // With an empty table, shows a message and starts nothing.
        if (fileCount == 0) {
            JOptionPane.showMessageDialog(this, "Please, add files to the file list", TITLE, JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if(distanceType == null) {
            JOptionPane.showMessageDialog(this, "Please, choose a distance-function", TITLE, JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Yes keeps the current database and stops here. No, or closing the dialog, goes on and
        // replaces it.
        if (dataBase != null) {
            int reply = JOptionPane.showConfirmDialog(this, "DataBase has already been created. Keep existing DataBase?", TITLE, JOptionPane.YES_NO_OPTION);
            if (reply == JOptionPane.YES_OPTION) {
                return;
            }
        }
        // The monitor starts before dataBase is replaced, and its first poll comes only after one
        // interval.
        monitor = new ProgressMonitorTask();
        monitor.addPropertyChangeListener(this);
        monitor.execute();
        dataBase = new DataBase();
        // The widgets and status are changed on the event thread only: here, and through
        // invokeLater from the worker.
        status = WORKING;
        // Disabling Create and Save stops a second run from overlapping this one; Close stays
        // enabled.
        jButtonCreate.setEnabled(false);
        jButtonSave.setEnabled(false);
        jLabelInfo.setText("Reading data files...");
        // The bar animates without a value while the files are read, and the polled percentages
        // show only after the switch to determinate below.
        jProgressBar.setIndeterminate(true);
        jProgressBar.setValue(0);
        jProgressBar.setVisible(true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // One readDataFiles call per row in model order, each with a one-element path
                // array and the column 0 text as the format. The cells are read on this background
                // thread.
                for (int i = 0; i < fileCount; ++i) {
                    dataBase.readDataFiles(model.getValueAt(i, 0).toString(), new String[]{model.getValueAt(i, 1).toString()});
                }
                // Marks the start of processing; from here the bar shows the monitor's
                // percentages.
                EventQueue.invokeLater(() -> {
                    jProgressBar.setIndeterminate(false);
                    jLabelInfo.setText("Processing data...");
                });
                // An exception is shown in an error dialog and the run returns. The finally block
                // still runs, so the window is restored after both a success and a failure.
                try {
                    dataBase.processData(distanceType);
                } catch (Exception e) {
                    EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(uiDataBase.this, "Couldn't process data: " + e.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE));
                    return;
                } finally {
                    EventQueue.invokeLater(() -> {
                        // The monitor of this run stops polling
                        monitor.cancel(true);
                        // Resets the bar and shows the element count of the new database.
                        jProgressBar.setValue(0);
                        jProgressBar.setVisible(false);
                        updateInfo();
                        jButtonCreate.setEnabled(true);
                        jButtonSave.setEnabled(true);
                        // Back to WAITING, so Close exits without asking.
                        status = WAITING;
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Asks for a target file and returns before changing any state if the dialog is cancelled.
     * Otherwise it calls saveTree on a new thread. No monitor runs here, so the bar stays
     * indeterminate until the save ends.
     */
    private void jButtonSaveActionPerformed(ActionEvent evt) {
        final JFileChooser fc = new JFileChooser();
        int returnVal = fc.showSaveDialog(this);
        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // Same locking as Create, so Save and Create never run at once.
        status = WORKING;
        jButtonCreate.setEnabled(false);
        jButtonSave.setEnabled(false);
        jLabelInfo.setText("Saving data...");
        jProgressBar.setIndeterminate(true);
        jProgressBar.setValue(0);
        jProgressBar.setVisible(true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Passes the path of the chosen file to saveTree.
                    dataBase.saveTree(fc.getSelectedFile().getPath());
                } catch (Exception e) {
                    EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(uiDataBase.this, "Couldn't save data: " + e.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE));
                } finally {
                    // Runs after both a success and a failure, restoring the buttons, label and
                    // status on the event thread.
                    EventQueue.invokeLater(() -> {
                        jProgressBar.setValue(0);
                        jProgressBar.setVisible(false);
                        updateInfo();
                        jButtonCreate.setEnabled(true);
                        jButtonSave.setEnabled(true);
                        status = WAITING;
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Each of the three radio handlers stores the matching DataBase constant in distanceType.
     */
    private void jRadioButtonEuclideanDistanceActionPerformed(ActionEvent evt) {
        distanceType = DataBase.EUCLIDEAN_DISTANCE;
    }

    private void jRadioButtonDotProductDistanceActionPerformed(ActionEvent evt) {
        distanceType = DataBase.DOT_PRODUCT_DISTANCE;
    }

    private void jRadioButtonWeightedDotProductDistanceActionPerformed(ActionEvent evt) {
        distanceType = DataBase.WEIGHTED_DOT_PRODUCT_DISTANCE;
    }

    /**
     * Builds and shows the frame on the event thread, as Swing requires for creating components.
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
        		new uiDataBase().setVisible(true);
            }
        });
    }

    /**
     * Shows an empty label while there is no database, or the element count otherwise. It is
     * called from the finally blocks through invokeLater, so it runs on the event thread.
     */
    private void updateInfo() {
        if (dataBase == null) {
            jLabelInfo.setText("");
        } else {
            jLabelInfo.setText("DataBase: contains " + dataBase.size() + " elements");
        }
    }
    
    /**
     * Receives the monitor's events on the event thread and ignores all but "progress", such as
     * SwingWorker's "state" events. The cast unboxes the Integer that SwingWorker fires.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("progress".equals(evt.getPropertyName())) {
            int progress = (int) evt.getNewValue();
            jProgressBar.setValue(progress);
        }
    }
}
