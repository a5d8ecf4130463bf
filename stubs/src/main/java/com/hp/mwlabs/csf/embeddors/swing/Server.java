/*
 * Stand-in for the host's swing embeddor (not part of the broker): started like the text one,
 * with the path of a kernel configuration, it starts that kernel's services and shows a window,
 * titled with the product description, that lists the services and their state. Closing the
 * window stops and destroys the services and ends the program.
 */
package com.hp.mwlabs.csf.embeddors.swing;

import com.hp.mw.common.lang.ApplicationException;
import com.hp.mw.csf.Kernel;
import com.hp.mw.csf.ServiceContext;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public abstract class Server extends com.hp.mwlabs.csf.embeddors.text.Server {
    public static final String CLASS = Server.class.getName();

    private JFrame m_frame;

    public Server(String[] args) throws ApplicationException {
        super(args);
    }

    /** The window, once execute has shown it. */
    public JFrame getFrame() {
        return m_frame;
    }

    /** Starts the services and shows the window. */
    public void execute() throws ApplicationException {
        final Kernel kernel = getKernel();
        kernel.start();
        final List contexts = kernel.getServiceContexts();
        final AbstractTableModel model = new AbstractTableModel() {
            public int getRowCount() {
                return contexts.size();
            }

            public int getColumnCount() {
                return 2;
            }

            public String getColumnName(int column) {
                return column == 0 ? "Service" : "State";
            }

            public Object getValueAt(int row, int column) {
                ServiceContext context = (ServiceContext) contexts.get(row);
                return column == 0 ? context.getFullName() : context.getState();
            }
        };
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    m_frame = new JFrame(getProductDescriptor().getDescription() + " - " + getName());
                    m_frame.getContentPane().add(new JScrollPane(new JTable(model)));
                    m_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                    m_frame.addWindowListener(new WindowAdapter() {
                        public void windowClosed(WindowEvent e) {
                            kernel.stop();
                            model.fireTableDataChanged();
                            System.exit(0);
                        }
                    });
                    m_frame.setSize(480, 200);
                    m_frame.setVisible(true);
                }
            });
        } catch (Exception e) {
            throw new ApplicationException(CLASS, 100, e);
        }
    }
}
