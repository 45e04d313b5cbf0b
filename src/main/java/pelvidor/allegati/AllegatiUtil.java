/*
 * Manages the attachment table of a document form: it configures the table's renderers, the delete
 * editor, the preview, double-click opening and wheel zoom, and it adds, loads and saves
 * attachment rows. Column 1 holds a File for rows added in this session and a stored filename
 * String for rows loaded from the database; "id" and "id_file" are found by column name. Filled
 * rows are kept together at the top, because aggiungiAllegato inserts at the first empty row and
 * calcolaNumAllegati stops counting at the first empty one. initTabAllegati must run before the
 * preview or salvaAllegati, since both fetch the form's JPanelAllegati from mapFormPanels, keyed
 * by the owning frame. salvaAllegati deletes links to files_documenti rows that left the table and
 * links new rows in a background worker, uploading file content to the files table in hex chunks
 * unless identical content (same MD5) is already stored.
 */
package pelvidor.allegati;

import gestioneFatture.Util;
import gestioneFatture.frmTestFatt;
import gestioneFatture.main;

import pelvidor.Main;

import it.tnx.Db;
import it.tnx.Db2;
import it.tnx.commons.DateUtils;
import it.tnx.commons.DbUtils;
import it.tnx.commons.DebugFastUtils;
import it.tnx.commons.HttpUtils;
import it.tnx.commons.MicroBench;
import it.tnx.commons.ReflectUtils;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.SystemUtils;
import it.tnx.commons.UnZip;
import it.tnx.commons.cu;
import it.tnx.invoicex.InvoicexUtil;
import it.tnx.invoicex.PlatformUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.swingworker.SwingWorker;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXImageView;

/**
 * Static helpers only; every open form shares the static maps and the Ghostscript download flag
 * below.
 */
public class AllegatiUtil {

    /**
     * Maps each owning JInternalFrame to its attachments panel; written by initTabAllegati, then
     * read and cast to JPanelAllegati by the preview and save workers. Nothing in this class
     * removes entries.
     */
    public static Map mapFormPanels = new HashMap();
    /**
     * Maps each owning frame to the tabbed pane that holds its attachments tab.
     */
    public static Map mapFormTabPanels = new HashMap();
    /**
     * Set while checkdownloadgs is downloading Ghostscript, so a second preview does not start
     * another download; it is reset on both the success and the exception path.
     */
    public static boolean gsdownloading = false;

    /**
     * Expects columns 0 to 4 to be delete, file, type, date and size, and a DefaultTableModel,
     * because the delete editor casts the model to that class.
     */
    public static void initTabAllegati(final JTable tabAllegati, final JXImageView imgAllegatiAnteprima, final JTabbedPane panTab, final JPanel panAllegati, final JXBusyLabel labLoading, final JInternalFrame parent) {
        labLoading.setVisible(false);
        mapFormPanels.put(parent, panAllegati);
        mapFormTabPanels.put(parent, panTab);

        // Only the first two version parts are read. "1.8.0_292" splits on '.' and '-' into 1, 8,
        // 0_292, and 8 >= 6 passes. "17.0.2" passes on 17 > 1, which also short-circuits before
        // vs[1] is read, so a bare "9" is handled too.
        String v = System.getProperty("java.version");
        System.out.println("v = " + v);
        String[] vs = StringUtils.split(v, ".-");
        if (cu.i0(vs[0]) > 1 || cu.i0(vs[1]) >= 6) {
            System.out.println("provo util6 drop");
            try {
                // Called by reflection, so any Throwable it raises is only printed and setup
                // carries on.
                ReflectUtils.runMethod("it.tnx.invoicex.InvoicexUtil6", "initAllegati", new Object[]{tabAllegati, panTab, panAllegati});
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Draws the trash icon only in rows whose column 1 holds a value, the same test
        // isCellEditable in getTabAllegati uses, so empty padding rows show neither an icon nor a
        // button.
        class EliminaIconCellRenderer extends DefaultTableCellRenderer {

            ImageIcon icona = new ImageIcon(getClass().getResource("/res/icons/tango-icon-theme-080/22x22/places/user-trash.png"));

            @Override
            public Component getTableCellRendererComponent(final JTable table,
                    final Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    final int row,
                    final int column) {

                JLabel lab = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // Column 0's own value is never shown; only the icon and the right-hand border
                // separate the delete cell from the rest of the row.
                lab.setText("");
                Object val = table.getValueAt(row, 1);
                if (val != null) {
                    lab.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
                    lab.setHorizontalTextPosition(DefaultTableCellRenderer.CENTER);
                    lab.setIcon(icona);
                    lab.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.lightGray));
                } else {
                    // The renderer component is reused for every cell, so icon and border must be
                    // cleared on empty rows, or the previous row's icon would appear here.
                    lab.setIcon(null);
                    lab.setBorder(null);
                }
                return lab;
            }
        }
        tabAllegati.getColumnModel().getColumn(0).setCellRenderer(new EliminaIconCellRenderer());

        // Deletes at once, with no need to save: the row leaves the model and, if it was already
        // saved, its files_documenti link is deleted. The files row holding the content is left in
        // place.
        class EliminaEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

            /**
             * Reset to 0 each time editing starts and in the non-delete branch; getCellEditorValue
             * returns it, so the stored cell value is always 0.
             */
            int current;
            JButton button;
            JLabel label = new JLabel("");
            JDialog dialog;
            /**
             * Set in getTableCellEditorComponent. actionPerformed needs it, and it is always set
             * by then because the button is only reachable as the editor component.
             */
            JTable table;
            protected static final String ELIMINA = "elimina";
            ImageIcon icona = new ImageIcon(getClass().getResource("/res/icons/tango-icon-theme-080/22x22/places/user-trash.png"));

            public EliminaEditor() {
                button = new JButton();
                button.setText("");
                button.setMargin(new Insets(1, 1, 1, 1));
                button.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
                button.setHorizontalTextPosition(DefaultTableCellRenderer.CENTER);
                button.setActionCommand(ELIMINA);
                button.addActionListener(this);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                if (ELIMINA.equals(e.getActionCommand())) {
                    //ask for confirm
                    if (SwingUtils.showYesNoMessage(parent, "Sicuro di togliere l'allegato ?\nL'operazione non è annullabile.")) {
                        table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        // The clicked row is taken from the selection, which the click that
                        // started editing has already set.
                        int row = table.getSelectedRow();
                        System.out.println("eliminare:" + row);
                        //get allegato id
                        Integer id = cu.i(table.getValueAt(row, table.getColumnModel().getColumnIndex("id")));
                        //togli dalla lista
                        DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
                        // The model row goes first, so a database error is reported but the row
                        // stays removed from view.
                        tableModel.removeRow(row);
                        //db
                        try {
                            if (id != null) {
                                String sql = "delete from files_documenti where id = " + id;
                                System.out.println("sql = " + sql);
                                DbUtils.tryExecQuery(Db.getConn(), sql);
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                            SwingUtils.showExceptionMessage(parent, err);
                        }
                        // Stops editing after the row is gone so the table drops this editor's
                        // button instead of leaving it over the next row.
                        fireEditingStopped(); //Make the renderer release

                        // Recounts filled rows rather than decrementing, because the removed row
                        // may have been a blank one.
                        aggiornaTitleAllegati(calcolaNumAllegati(tabAllegati), panTab, panAllegati);

                        table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                    }
                } else {
                    current = 0;
                }
            }

            @Override
            public Object getCellEditorValue() {
                return new Integer(current);
            }

            @Override
            public Component getTableCellEditorComponent(JTable table,
                    Object value,
                    boolean isSelected,
                    int row,
                    int column) {

                current = 0;
                this.table = table;
                // Uses the same filled-row test as the renderer, so an empty row gets a blank
                // label instead of a clickable button.
                Object val = table.getValueAt(row, 1);
                if (val != null) {
                    button.setIcon(icona);
                    return button;
                } else {
                    return label;
                }
            }

            /**
             * Counts filled rows from the top and stops at the first empty one: rows a, b, empty,
             * c give 2. This matches the count only because filled rows are kept contiguous at the
             * top.
             */
            private int calcolaNumAllegati(JTable tabAllegati) {
                int rowfree = 0;
                for (int i = 0; i < tabAllegati.getRowCount(); i++) {
                    Object file = tabAllegati.getValueAt(i, 1);
                    if (file != null) {
                        rowfree++;
                    } else {
                        break;
                    }
                }
                return rowfree;
            }
        }
        tabAllegati.getColumnModel().getColumn(0).setCellEditor(new EliminaEditor());

        // The shared ToolTipManager is global, so the 10-second dismiss delay applies to every
        // component in the application, not just this table.
        ToolTipManager ttm = ToolTipManager.sharedInstance();
        ttm.setDismissDelay(10000);

        // Shows only the last path segment with a leading space for padding, whether the cell
        // holds a new File or a stored path String.
        class FilenameCellRenderer extends DefaultTableCellRenderer {

            @Override
            public Component getTableCellRendererComponent(final JTable table,
                    final Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    final int row,
                    final int column) {

                JLabel lab = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (value instanceof File) {
                    File f = (File) value;
                    lab.setText(" " + f.getName());
                } else if (value instanceof String) {
                    try {
                        File f = new File((String) value);
                        lab.setText(" " + f.getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return lab;
            }
        }
        tabAllegati.getColumnModel().getColumn(1).setCellRenderer(new FilenameCellRenderer());

        // Looks up an icon by lowercased extension, so "PDF" loads .../32px/pdf.png. If no such
        // resource exists, getResource returns null and new ImageIcon throws NullPointerException,
        // which is swallowed, so the cell keeps showing the extension text.
        class TypeCellRenderer extends DefaultTableCellRenderer {

            @Override
            public Component getTableCellRendererComponent(final JTable table,
                    final Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    final int row,
                    final int column) {
                JLabel lab = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // Cleared first because the reused label would otherwise keep the previous row's
                // icon.
                lab.setIcon(null);
                if (value != null) {
                    lab.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
                    try {
                        String tipo = cu.s(value);
                        ImageIcon icon = new ImageIcon(getClass().getResource("/res/icons/Free-file-icons-master/32px/" + tipo.toLowerCase() + ".png"));
                        lab.setIcon(icon);
                        lab.setText("");
                    } catch (NullPointerException iconaMancante) {
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return lab;
            }
        }
        tabAllegati.getColumnModel().getColumn(2).setCellRenderer(new TypeCellRenderer());

        // New rows carry a Long from File.lastModified; loaded rows carry a Timestamp from the
        // files table. Both become a Timestamp before formatting.
        class DateCellRenderer extends DefaultTableCellRenderer {

            @Override
            public Component getTableCellRendererComponent(final JTable table,
                    final Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    final int row,
                    final int column) {
                JLabel lab = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (value != null) {
                    try {
                        Timestamp ts = null;
                        if (value instanceof Long) {
                            Long time = (Long) value;
                            ts = new Timestamp(time);
                        } else if (value instanceof Timestamp) {
                            ts = (Timestamp) value;
                        }
                        lab.setText(DateUtils.formatDateTime(ts));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return lab;
            }
        }
        tabAllegati.getColumnModel().getColumn(3).setCellRenderer(new DateCellRenderer());

        // New rows store File.length() as a Long and loaded rows store the size column as an
        // Integer; any other type throws ClassCastException, which is caught and leaves the
        // default text. byteCountToDisplaySize divides by whole 1024 units, so 1536 shows as "1
        // KB".
        class SizeCellRenderer extends DefaultTableCellRenderer {

            @Override
            public Component getTableCellRendererComponent(final JTable table,
                    final Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    final int row,
                    final int column) {
                JLabel lab = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (value != null) {
                    lab.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
                    try {
                        Long size = null;
                        if (value instanceof Long) {
                            size = (Long) value;
                        } else {
                            size = ((Integer) value).longValue();
                        }
                        if (size != null) {
                            lab.setText(FileUtils.byteCountToDisplaySize(size) + " ");
                        } else {
                            lab.setText("");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return lab;
            }
        }
        tabAllegati.getColumnModel().getColumn(4).setCellRenderer(new SizeCellRenderer());

        // With no grid and no spacing, the column 0 matte border is the only line drawn between
        // cells.
        tabAllegati.setShowGrid(false);
        tabAllegati.setIntercellSpacing(new Dimension(0, 0));

        // Starts a preview each time the selection settles; anteprima runs a SwingWorker so the
        // table stays responsive while images load or Ghostscript renders.
        tabAllegati.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                // Adjusting events come during a drag; skipping them means only the final row
                // starts a worker.
                if (!e.getValueIsAdjusting()) {
                    // When the selection is cleared this is -1; getValueAt then throws
                    // ArrayIndexOutOfBoundsException inside the worker, which is swallowed, so the
                    // preview just stays empty.
                    int row = tabAllegati.getSelectedRow();
                    anteprima(row);
                }
            }

            // Fits the whole image inside the view. For a 2000x1000 image (ratio 2.0) in a 400x300
            // view (ratio 1.33) width limits, so scale = 400/2000 = 0.2 and the image shows at
            // 400x200. A taller image is scaled by height instead.
            final void calcolaScala() {
                if (imgAllegatiAnteprima.getImage() == null) {
                    return;
                }
                double w = imgAllegatiAnteprima.getImage().getWidth(null);
                double h = imgAllegatiAnteprima.getImage().getHeight(null);
                double ci = w / h;
                double cl = (double) imgAllegatiAnteprima.getWidth() / imgAllegatiAnteprima.getHeight();

                if (ci > cl) {
                    double cw = imgAllegatiAnteprima.getWidth() / w;
                    imgAllegatiAnteprima.setScale(cw);
                } else {
                    double ch = imgAllegatiAnteprima.getHeight() / h;
                    imgAllegatiAnteprima.setScale(ch);
                }

            }

            // Clears the old image and shows the spinner at once, then cancels any earlier worker
            // stored on the panel so a slow preview of an older selection cannot replace the newer
            // one.
            private void anteprima(final int row) {
                imgAllegatiAnteprima.setImage((Image) null);
                labLoading.setVisible(true);
                SwingWorker work = new SwingWorker() {

                    protected Object doInBackground() throws Exception {
                        Image ret = null;
                        try {
                            Object o = tabAllegati.getValueAt(row, 1);
                            String tipo = cu.s(tabAllegati.getValueAt(row, tabAllegati.getColumnModel().getColumnIndex("Tipo")));
                            // All three paths are relative to the working directory, under the
                            // "gs" folder that checkdownloadgs creates.
                            String gsexe = getGsExe();
                            String gsfileout = getGsFileOut();
                            String gsfilein = getGsFileIn();

                            // The download check runs on the worker thread, so a first PDF preview
                            // waits for the whole download and unzip before rendering.
                            if (tipo.equalsIgnoreCase("pdf")) {
                                File exetest = new File(gsexe);
                                if (!exetest.exists()) {
                                    checkdownloadgs();
                                }
                            }
                            // A File means an attachment added in this session and read from disk;
                            // a String means a saved one whose bytes must come from the files
                            // table.
                            if (o != null && o instanceof File) {
                                System.out.println("o = " + o + " tipo:" + tipo);

                                if (tipo.equalsIgnoreCase("jpg") || tipo.equalsIgnoreCase("png") || tipo.equalsIgnoreCase("gif") || tipo.equalsIgnoreCase("bmp")) {
                                    ret = ImageIO.read((File) o);
                                } else if (tipo.equalsIgnoreCase("pdf")) {
                                    //converte la prima pagina del pdf in jpeg con ghostscript
                                    ProcessBuilder pb = new ProcessBuilder(gsexe, "-dBATCH", "-dNOPAUSE", "-sDEVICE=jpeg", "-r200", "-dTextAlphaBits=2", "-dGraphicsAlphaBits=2", "-dFirstPage=1", "-dLastPage=1", "-sOutputFile=" + gsfileout, ((File) o).getAbsolutePath());
                                    System.out.println("pb = " + pb.command());
                                    Process proc = pb.start();
                                    int retproc = proc.waitFor();
                                    System.out.println("retproc = " + retproc);
                                    ret = ImageIO.read(new File(gsfileout));
                                }
                            } else if (o != null && o instanceof String) {
                                System.out.println("o = " + o + " tipo:" + tipo);
                                if (tipo.equalsIgnoreCase("jpg") || tipo.equalsIgnoreCase("png") || tipo.equalsIgnoreCase("gif") || tipo.equalsIgnoreCase("bmp")) {
                                    // id_file is found by column name because it is not one of the
                                    // five fixed display columns.
                                    Integer id_file = cu.i(tabAllegati.getValueAt(row, tabAllegati.getColumnModel().getColumnIndex("id_file")));
                                    String sql = "select * from files where id = " + id_file;
                                    System.out.println("sql = " + sql);
                                    ResultSet r = DbUtils.tryOpenResultSet(Db.getConn(), sql);
                                    r.next();
                                    // The blob stream is decoded directly by ImageIO, with no
                                    // temporary file, because ImageIO can read images from a
                                    // stream.
                                    InputStream is = r.getBinaryStream("bytes");
                                    ret = ImageIO.read(is);
                                    DbUtils.close(r);
                                } else if (tipo.equalsIgnoreCase("pdf")) {
                                    Integer id_file = cu.i(tabAllegati.getValueAt(row, tabAllegati.getColumnModel().getColumnIndex("id_file")));
                                    String sql = "select * from files where id = " + id_file;
                                    ResultSet r = DbUtils.tryOpenResultSet(Db.getConn(), sql);
                                    r.next();
                                    InputStream is = r.getBinaryStream("bytes");
                                    // A PDF from the database is written to the fixed input path
                                    // first, because Ghostscript is given a file path.
                                    FileOutputStream fos = new FileOutputStream(gsfilein);
                                    IOUtils.copyLarge(is, fos);
                                    fos.close();
                                    DbUtils.close(r);
                                    ProcessBuilder pb = new ProcessBuilder(gsexe, "-dBATCH", "-dNOPAUSE", "-sDEVICE=jpeg", "-r200", "-dTextAlphaBits=2", "-dGraphicsAlphaBits=2", "-dFirstPage=1", "-dLastPage=1", "-sOutputFile=" + gsfileout, gsfilein);
                                    System.out.println("pb = " + pb.command());
                                    Process proc = pb.start();
                                    int retproc = proc.waitFor();
                                    System.out.println("retproc = " + retproc);
                                    ret = ImageIO.read(new File(gsfileout));
                                }
                            }
                        } catch (ArrayIndexOutOfBoundsException ex) {
                        } catch (java.lang.InterruptedException ex) {
                            System.out.println("worker da ignorare in background: " + this);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            SwingUtils.showExceptionMessage(main.getPadreFrame(), ex);
                        }
                        return ret;
                    }

                    @Override
                    protected void done() {
                        System.out.println("this:" + this + " done");
                        try {
                            imgAllegatiAnteprima.setImage((Image) get());
                        } catch (java.lang.InterruptedException ex) {
                            System.out.println("worker da ignorare in done: " + this);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        labLoading.setVisible(false);
                        calcolaScala();
                    }

                    // On Linux the zip comes from Main.mybaseurlserver +
                    // "/download/invoicex/gs/gs-915-linux_x86.zip", is saved as
                    // gs/gs-915-linux_x86.zip and unzipped into gs/, where getGsExe expects the
                    // executable.
                    private void checkdownloadgs() {
                        if (gsdownloading) {
                            System.out.println("gs sta in download...");
                            return;
                        }
                        gsdownloading = true;
                        String url = Main.mybaseurlserver + "/download/invoicex/gs/";
                        String file = "gs/";
                        File dirgs = new File(file);
                        try {
                            dirgs.mkdir();
                            String nome = null;
                            if (PlatformUtils.isWindows()) {
                                nome = "gswin.zip";
                            } else if (PlatformUtils.isLinux()) {
                                nome = "gs-915-linux_x86.zip";
                            } else if (PlatformUtils.isMac()) {
                                nome = "gs-noX11.zip";
                            }
                            url += nome;
                            file += nome;
                            HttpUtils.saveBigFile(url, file);
                            UnZip.unzip(new File(file), "gs/");
                            String gsexe = getGsExe();
                            if (!PlatformUtils.isWindows()) {
                                // The extracted binary is marked executable before Ghostscript is
                                // first run; the chmod exit code is only printed.
                                Process p = Runtime.getRuntime().exec("chmod +x " + gsexe);
                                int retchmod = p.waitFor();
                                System.out.println("ret chmod +x " + gsexe + " : " + retchmod);
                            }

                            gsdownloading = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                            gsdownloading = false;
                        }

                    }

                    // Defaults to the Windows path; Linux and Mac override it, and any other
                    // system keeps the Windows value.
                    private String getGsExe() {
                        String ret = "gs\\gswin32c.exe";
                        if (!PlatformUtils.isWindows()) {
                            if (PlatformUtils.isLinux()) {
                                ret = "gs/gs-915-linux_x86";
                            } else if (PlatformUtils.isMac()) {
                                ret = "gs/gs-noX11";
                            }
                        }
                        return ret;
                    }

                    // Same file name on all platforms; only the path separator differs.
                    private String getGsFileOut() {
                        String ret = "gs\\pdf-preview.jpg";
                        if (!PlatformUtils.isWindows()) {
                            ret = "gs/pdf-preview.jpg";
                        }
                        return ret;
                    }

                    private String getGsFileIn() {
                        String ret = "gs\\pdf-preview.pdf";
                        if (!PlatformUtils.isWindows()) {
                            ret = "gs/pdf-preview.pdf";
                        }
                        return ret;
                    }
                };
                // Requires the panel registered in initTabAllegati to be a JPanelAllegati;
                // otherwise this cast throws on the event thread.
                JPanelAllegati panAllegati = (JPanelAllegati) mapFormPanels.get(parent);
                System.out.println("panAllegati = " + panAllegati);
                // A cancelled worker's done() still runs, and its get() then throws a
                // CancellationException, which that method catches and prints.
                if (panAllegati.worker_anteprima != null) {
                    panAllegati.worker_anteprima.cancel(true);
                }
                panAllegati.worker_anteprima = work;
                work.execute();
            }
        });

        // The current row height plus 4, but at least 34: a default of 16 gives 20, raised to 34,
        // which leaves room for the 32px type icons.
        int rowh = tabAllegati.getRowHeight() + 4;
        if (rowh <= 34) {
            rowh = 34;
        }
        tabAllegati.setRowHeight(rowh);

        // A double click opens the attachment with the system's default program. Unsaved rows open
        // the original file; saved rows are first extracted from the files table to a temporary
        // file.
        tabAllegati.addMouseListener(new MouseListener() {

            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() >= 2) {
                    // The wait cursor is reset by a separate thread after a fixed second, however
                    // long the open actually takes.
                    SwingUtils.mouse_wait(parent);
                    // The first click of the double click has already selected the row that is
                    // read here.
                    int row = tabAllegati.getSelectedRow();
                    Object o = tabAllegati.getValueAt(row, 1);
                    if (o instanceof File) {
                        File file = (File) o;
                        Util.start(file.getAbsolutePath());
                    } else {
                        Integer id_file = cu.i(tabAllegati.getValueAt(row, tabAllegati.getColumnModel().getColumnIndex("id_file")));
                        if (id_file != null) {
                            String sql = "select * from files where id = " + id_file;
                            System.out.println("sql = " + sql);
                            ResultSet r = null;
                            try {
                                r = DbUtils.tryOpenResultSet(Db.getConn(), sql);
                                r.next();
                                String md5 = r.getString("md5");
                                String type = r.getString("type");
                                InputStream is = r.getBinaryStream("bytes");
                                String dir = System.getProperty("user.home") + File.separator + ".invoicex" + File.separator + "tmp" + File.separator;
                                new File(dir).mkdirs();
                                // The name depends on content MD5 and type, so reopening the same
                                // content reuses the same temporary file.
                                File ftemp = new File(dir + "apri_att_" + md5 + "." + type);
                                System.out.println("ftemp = " + ftemp);
                                // A temporary file that exists and is non-empty is reused; a
                                // zero-length one, left by a failed write, is rewritten.
                                if (!ftemp.exists() || ftemp.length() == 0) {
                                    FileOutputStream fout = new FileOutputStream(ftemp);
                                    IOUtils.copy(is, fout);
                                    fout.close();
                                    is.close();
                                }

                                Util.start(ftemp.getAbsolutePath());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                SwingUtils.showExceptionMessage(parent, ex);
                            } finally {
                                // The result set is closed here on success and on error; the blob
                                // stream is closed only when it was copied.
                                DbUtils.close(r);
                            }
                        }
                    }
                    Thread tcursor = new Thread("cursore") {

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception ex1) {
                            }
                            SwingUtils.mouse_def(parent);
                        }
                    };
                    tcursor.start();

                }
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });

        // Wheel zoom in steps proportional to the fit scale. With scroll amount 3 and rotation +1
        // (toward the user) the step is -0.03; if width limits with a fit factor of 0.2, the scale
        // drops by 0.006.
        imgAllegatiAnteprima.addMouseWheelListener(new MouseWheelListener() {

            public void mouseWheelMoved(MouseWheelEvent e) {
                double scala = imgAllegatiAnteprima.getScale();
                double nuovascala = 0;
                if (imgAllegatiAnteprima.getImage() == null) {
                    return;
                }
                double w = imgAllegatiAnteprima.getImage().getWidth(null);
                double h = imgAllegatiAnteprima.getImage().getHeight(null);
                double ci = w / h;
                double cl = (double) imgAllegatiAnteprima.getWidth() / imgAllegatiAnteprima.getHeight();
                double scroll = (e.getScrollAmount() * -e.getWheelRotation() / 100.0d);
                if (ci > cl) {
                    double cw = imgAllegatiAnteprima.getWidth() / w;
                    nuovascala = scala + (scroll * cw);
                } else {
                    double ch = imgAllegatiAnteprima.getHeight() / h;
                    nuovascala = scala + (scroll * ch);
                }
                // A new scale at or below 0.001 is ignored, so the image can never shrink to zero
                // or flip to a negative scale.
                if (nuovascala > 0.001) {
                    imgAllegatiAnteprima.setScale(nuovascala);
                }

            }
        });
    }

    /**
     * Returns a JTable subclass that limits editing of column 0 to filled rows and shows the full
     * column 1 value (File path or stored filename) as the row's tooltip.
     */
    public static JTable getTabAllegati() {
        return new JTable() {

            // These three fields cache the last tooltip and row, so moving within a row reuses the
            // cached text.
            String tooltipText;
            boolean sameRow;
            int rigaAttuale = 0;

            @Override
            public boolean isCellEditable(int row, int column) {
                if (column == 0) {
                    Object val = getValueAt(row, 1);
                    if (val != null) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return super.isCellEditable(row, column);
                }
            }

            // On the same row the cached text is returned without reading the model; otherwise the
            // text is the String form of column 1, or null on empty rows.
            public String getToolTipText(MouseEvent event) {
                if (sameRow) {
                    return this.tooltipText;
                }
                Point p = event.getPoint();
                int hitRowIndex = rowAtPoint(p);

                Object ofile = getValueAt(hitRowIndex, 1);
                if (ofile == null) {
                    return null;
                }
                tooltipText = String.valueOf(ofile);
                return tooltipText;
            }

            // Returns null off any cell or on an empty row, so no tooltip is shown; otherwise the
            // tooltip sits 10 pixels right and below the pointer.
            public Point getToolTipLocation(MouseEvent event) {
                int row = rowAtPoint(event.getPoint());
                if (row == -1) {
                    return null;
                }
                int col = columnAtPoint(event.getPoint());
                if (col == -1) {
                    return null;
                }

                // Compared before rigaAttuale is updated, so getToolTipText(event) in this same
                // call knows whether the pointer stayed on the previous row.
                sameRow = row == rigaAttuale;
                boolean hasTooltip = getToolTipText() == null ? getToolTipText(event) != null : true;
                rigaAttuale = row;

                Point p = event.getPoint();
                p.translate(10, 10);
                return hasTooltip ? p : null;
            }
        };
    }

    /**
     * Holds a file; run only prints this object and the file.
     */
    public static class AggiungiRunnable implements Runnable {

        File file;

        AggiungiRunnable(File file) {
            this.file = file;
        }

        public void run() {
            System.out.println("this = " + this + " file:" + file);
        }
    }

    /**
     * With si=true and 10,000,000 bytes: unit 1000, exp = floor(log(1e7)/log(1000)) = 2, prefix
     * 'M', value 1e7/1e6 = 10.0, giving "10.0 MB". With si=false, 1536 gives exp 1, "Ki" and "1.5
     * KiB". String.format uses the default locale, so the decimal mark may be a comma.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Prints the formatted size of the 10,000,000-byte attachment limit.
     */
    public static void main(String[] args) {
        System.out.println(humanReadableByteCount(10000000, true));
    }

    /**
     * The native dialog is modal; getFile returns null on cancel, and then nothing is added. It
     * starts in the directory saved under impostazioni_path_chooser_allegato when that preference
     * exists.
     */
    public static void aggiungiAllegato(final JInternalFrame parent, JTable tabAllegati, JTabbedPane panTab, JPanel panAllegati) {
        FileDialog dlgChoose = new FileDialog(main.getPadreFrame());
        dlgChoose.setMode(FileDialog.LOAD);
        String path = main.prefs.get("impostazioni_path_chooser_allegato", null);
        if (path != null) {
            dlgChoose.setDirectory(path);
        }
        dlgChoose.setTitle("Seleziona un file da allegare");
        dlgChoose.setVisible(true);
        String retfile = dlgChoose.getFile();
        System.out.println("retfile = " + retfile);
        if (retfile != null) {
            // The file path is the dialog's directory string concatenated with the chosen name.
            aggiungiAllegato(parent, new File(dlgChoose.getDirectory() + retfile), tabAllegati, panTab, panAllegati);
        }
    }

    //il file scelto o trascinato sulla tabella
    public static void aggiungiAllegato(final JInternalFrame parent, File f, JTable tabAllegati, JTabbedPane panTab, JPanel panAllegati) {
        // The limit is 10,000,000 bytes, a decimal measure, so a file of exactly that size is
        // accepted, and the error message shows "10.0 MB".
        final int max_file_size = 10000000; //10M
        if (f.exists()) {
            if (f.length() <= max_file_size) {
                DefaultTableModel model = (DefaultTableModel) tabAllegati.getModel();
                // Unset entries stay null, and DefaultTableModel pads any further columns with
                // null, so "id" is null and salvaAllegati treats the row as new.
                Object[] row = new Object[6];
                row[1] = f;
                String nome = f.getName();
                String ext = StringUtils.substringAfterLast(nome, ".");
                row[2] = ext;
                // Date and size are stored as Long, matching the Long branches of the date and
                // size renderers.
                row[3] = f.lastModified();
                row[4] = f.length();
                //trova prima riga vuota
                int rowfree = 0;
                // With two filled rows and blank rows below, rowfree becomes 2; the new row goes
                // in at index 2, pushing the blank rows down and keeping filled rows contiguous.
                for (int i = 0; i < tabAllegati.getRowCount(); i++) {
                    Object file = tabAllegati.getValueAt(i, 1);
                    if (file == null) {
                        break;
                    } else {
                        rowfree++;
                    }
                }
                model.insertRow(rowfree, row);
                // rowfree + 1 is the new filled count, so no recount is needed.
                aggiornaTitleAllegati(rowfree + 1, panTab, panAllegati);

                // Selecting the new row fires the selection listener, which previews the added
                // file at once.
                tabAllegati.getSelectionModel().setSelectionInterval(rowfree, rowfree);
            } else {
                SwingUtils.showErrorMessage(parent, "Il file è troppo grande, massimo " + humanReadableByteCount(max_file_size, true));
            }
        } else {
            SwingUtils.showErrorMessage(parent, "Il file non esiste");
        }
    }

    /**
     * Writes into existing rows from index 0 and adds none, so the table must already have at
     * least as many rows as links. Column 1 ("Nome") receives the stored filename String, which
     * marks these rows as saved.
     */
    public static void caricaAllegati(JInternalFrame parent, JTable tab, String tabella_doc, Integer id_doc, JTabbedPane panTab, JPanel panAllegati) throws Exception {
        // The left join keeps links whose files row is missing; those rows get a null filename and
        // so count as empty everywhere else.
        String sql = "select fd.id, fd.id_doc, fd.id_file, f.filename, f.lastmodified, f.type, f.size from files_documenti fd left join files f on fd.id_file = f.id  where fd.tabella_doc = '" + tabella_doc + "' and fd.id_doc = " + id_doc;
        System.out.println("sql = " + sql);

        List<Map> list = DbUtils.getListMap(Db.getConn(), sql);
        int r = 0;
        for (Map m : list) {
            tab.setValueAt(m.get("filename"), r, tab.getColumnModel().getColumnIndex("Nome"));
            tab.setValueAt(m.get("type"), r, tab.getColumnModel().getColumnIndex("Tipo"));
            tab.setValueAt(m.get("lastmodified"), r, tab.getColumnModel().getColumnIndex("Data"));
            tab.setValueAt(m.get("size"), r, tab.getColumnModel().getColumnIndex("Dimensione"));
            tab.setValueAt(m.get("id"), r, tab.getColumnModel().getColumnIndex("id"));
            tab.setValueAt(m.get("id_file"), r, tab.getColumnModel().getColumnIndex("id_file"));

            r++;
        }

        // The count is the number of links loaded, empty-filename rows included.
        aggiornaTitleAllegati(r, panTab, panAllegati);
    }

    /**
     * Returns immediately while a worker saves. The result is true when at least one new row's
     * content is not yet in files and must be uploaded; in that case parent is disabled until the
     * worker finishes.
     */
    public static boolean salvaAllegati(final JInternalFrame parent, final JTable tab, final String tabella_doc, final Integer id_doc) throws Exception {

        boolean attendere = false;
        for (int i = 0; i < tab.getRowCount(); i++) {
            Object id = tab.getValueAt(i, tab.getColumn("id").getModelIndex());
            Object file = tab.getValueAt(i, 1);
            // Only new rows (no id but a File) are checked; the first whose MD5 is unknown is
            // enough to decide, so the loop stops there.
            if (id == null && file != null) {
                File ffile = (File) file;
                String md5 = InvoicexUtil.getMD5Checksum(ffile.getAbsolutePath());
                Integer id_file = cu.i(DbUtils.getObject(Db.getConn(), "select id from files where md5 = '" + md5 + "'", false));
                if (id_file == null) {
                    parent.setEnabled(false);
                    attendere = true;
                    break;
                }
            }
        }

        SwingWorker work = new SwingWorker() {

            // Looked up when the worker is created; process and done use its loading label.
            JPanelAllegati panAllegati = (JPanelAllegati) mapFormPanels.get(parent);

            protected Object doInBackground() throws Exception {

                //rimuovi quelli non piu' in lista
                String sql = "select id from files_documenti where tabella_doc = '" + tabella_doc + "' and id_doc = " + id_doc;
                List list_prima = DbUtils.getList(Db.getConn(), sql);
                DebugFastUtils.dump(list_prima);
                List<Integer> list_jtable = new ArrayList<Integer>();
                for (int i = 0; i < tab.getRowCount(); i++) {
                    Object id = tab.getValueAt(i, tab.getColumn("id").getModelIndex());
                    if (id != null) {
                        list_jtable.add(cu.i(id));
                    }
                }
                for (Object o : list_prima) {
                    Integer id_prima = cu.i(o);
                    if (!list_jtable.contains(id_prima)) {
                        sql = "delete from files_documenti where id = " + id_prima;
                        System.out.println("sql = " + sql);
                        DbUtils.tryExecQuery(Db.getConn(), sql);
                    }
                }

                //aggiungi quelli nuovi
                for (int i = 0; i < tab.getRowCount(); i++) {
                    Object id = tab.getValueAt(i, tab.getColumn("id").getModelIndex());
                    Object file = tab.getValueAt(i, 1);
                    // Identical content already in files is reused by its MD5 id, so only new
                    // content is uploaded before linking.
                    if (id == null && file != null) {
                        File ffile = (File) file;
                        String md5 = InvoicexUtil.getMD5Checksum(ffile.getAbsolutePath());
                        Integer id_file = cu.i(DbUtils.getObject(Db.getConn(), "select id from files where md5 = '" + md5 + "'", false));
                        if (id_file == null) {
                            String tipo = cu.s(tab.getValueAt(i, tab.getColumn("Tipo").getModelIndex()));
                            //salva

                            Connection conn = Db.getConnection();
                            //getting max allowed packet to send files by pieces
                            Integer max = cu.i0(DbUtils.getObject(conn, "SELECT @@global.max_allowed_packet"));
                            System.out.println("max = " + max);

                            sql = "INSERT INTO files (filename, lastmodified, type, size, md5, hostname, id_utente, utente, login_so) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                            PreparedStatement statement = conn.prepareStatement(sql);
                            statement.setString(1, ffile.getAbsolutePath());
                            statement.setTimestamp(2, new Timestamp(ffile.lastModified()));
                            statement.setString(3, tipo);
                            // The size is cast to int, which holds any file under the
                            // 10,000,000-byte limit.
                            statement.setInt(4, (int) ffile.length());
                            statement.setString(5, md5);
                            statement.setString(6, SystemUtils.getHostname());
                            statement.setInt(7, main.utente.getIdUtente());
                            statement.setString(8, main.utente.getNomeUtente());
                            statement.setString(9, main.login);
                            try {
                                int row = statement.executeUpdate();
                                if (row > 0) {
                                    System.out.println("file aggiunto");
                                    //prendi l'id
                                    id_file = cu.i(DbUtils.getObject(conn, "SELECT LAST_INSERT_ID()"));
                                    System.out.println("id_file = " + id_file);

                                    // Chunks are 100,000 bytes, lowered to max_allowed_packet when
                                    // that is smaller and above 500: a max of 65,536 gives
                                    // 65,536-byte reads.
                                    int dimbuf = 100000; //read di 100k
                                    if (dimbuf > max && max > 500) {
                                        dimbuf = max;
                                    }
                                    byte[] buffer = new byte[dimbuf];
                                    int read = 0;
                                    int read_tot = 0;
                                    long size = ffile.length();
                                    InputStream is = new FileInputStream(ffile);
                                    while ((read = is.read(buffer)) > 0) {
                                        MicroBench mb = new MicroBench(true);
                                        read_tot += read;
                                        // Copied to an array of exactly the read length, so a
                                        // short final read sends no stale bytes: a 250,000-byte
                                        // file sends 100,000, 100,000 and 50,000.
                                        byte[] buffer_read = new byte[read];
                                        System.arraycopy(buffer, 0, buffer_read, 0, read);
                                        mb.out("arraycopy");
                                        String parte = Db2.bytesToHex(buffer_read);
                                        mb.out("bytestoarray");
                                        // Each chunk is appended as a hex literal. IFNULL is
                                        // needed because bytes starts NULL and MySQL's CONCAT with
                                        // NULL returns NULL.
                                        sql = "update files set bytes = CONCAT(IFNULL(bytes,''), 0x" + parte + ") where id = " + id_file;
                                        DbUtils.debug = false;
                                        mb.out("preparazione");
                                        DbUtils.tryExecQuery(Db.getConn(), sql);
                                        // For the 250,000-byte file, 100,000 sent gives
                                        // (int)(100000 * 100.00 / 250000) = 40.
                                        int perc = (int) (read_tot * 100.00 / size);
                                        System.out.println("inviati " + read_tot + " (" + perc + "%)");
                                        mb.out("inviati");
                                        // Published text goes to process() on the event thread,
                                        // which shows it in the panel's loading label.
                                        publish("salvataggio " + ffile.getName() + " " + perc + "%");
                                    }
                                    is.close();
                                }
                            } catch (Exception ex) {
                                //non mostrare l'eccezione, ma togli il file salvato a meta' e lascia l'id nullo
                                ex.printStackTrace();
                                // A partial upload leaves its files row behind; that row is
                                // deleted and id_file cleared, so the check below throws and
                                // done() reports the failure.
                                if (id_file != null) {
                                    PreparedStatement delete = conn.prepareStatement("delete from files where id = ?");
                                    delete.setInt(1, id_file);
                                    delete.executeUpdate();
                                    delete.close();
                                    id_file = null;
                                }
                            }
                            statement.close();

                            if (id_file == null) {
                                throw new Exception("Problema nel salvataggio dell'allegato (id nullo)");
                            }

                        }

                        //allega
                        Map m = new HashMap();
                        m.put("tabella_doc", tabella_doc);
                        m.put("id_doc", id_doc);
                        m.put("id_file", id_file);
                        m.put("hostname", SystemUtils.getHostname());
                        m.put("id_utente", main.utente.getIdUtente());
                        m.put("utente", main.utente.getNomeUtente());
                        m.put("login_so", main.login);
                        // Links the file to the document, whether the file was just uploaded or
                        // found by MD5.
                        sql = "insert into files_documenti set " + DbUtils.prepareSqlFromMap(m);
                        System.out.println("sql = " + sql);
                        try {
                            DbUtils.tryExecQuery(Db.getConn(), sql);
                        } catch (Exception e) {
                            // An error whose message contains "duplicate" is ignored silently; any
                            // other is printed and shown, and the loop carries on.
                            if (e.getMessage().toLowerCase().indexOf("duplicate") < 0) {
                                e.printStackTrace();
                                SwingUtils.showExceptionMessage(parent, e);
                            }
                        }
                    }
                }

                return null;
            }

            @Override
            protected void process(List chunks) {
                if (!panAllegati.labAllegatiLoading.isVisible()) {
                    panAllegati.labAllegatiLoading.setVisible(true);
                }
                if (!panAllegati.labAllegatiLoading.isBusy()) {
                    panAllegati.labAllegatiLoading.setBusy(true);
                }
                for (Object obj : chunks) {
                    panAllegati.labAllegatiLoading.setText(cu.s(obj));
                }
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (Exception e) {
                    e.printStackTrace();
                    SwingUtils.mouse_def(parent);
                    parent.setEnabled(true);
                    panAllegati.labAllegatiLoading.setVisible(false);
                    SwingUtils.showExceptionMessage(parent, e);
                    return;
                }
                // For a frmTestFatt, dbRefresh is called on its from field before the form is
                // disposed.
                if (parent != null && parent instanceof frmTestFatt) {
                    ((frmTestFatt) parent).from.dbRefresh();
                }
                SwingUtils.mouse_def(parent);
                parent.dispose();
            }
        };

        work.execute();
        return attendere;
    }

    /**
     * Delegates by reflection, like the setup in initTabAllegati; any Throwable is printed and the
     * tab title keeps its previous value.
     */
    private static void aggiornaTitleAllegati(Integer r, JTabbedPane panTab, JPanel panAllegati) {
        try {
            ReflectUtils.runMethod("it.tnx.invoicex.InvoicexUtil6", "aggiornaTitleAllegati", new Object[]{r, panTab, panAllegati});
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
