/*
 * Stand-in for the host's common library (not part of the broker): a modal dialog that shows an
 * exception's message and that of its cause.
 */
package com.hp.mw.common.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DefaultExceptionDialog extends JDialog {
    public DefaultExceptionDialog(JFrame owner, Throwable exception) {
        super(owner, "Error", true);
        StringBuffer text = new StringBuffer(String.valueOf(exception.getMessage()));
        if (exception.getCause() != null) {
            text.append("\n").append(exception.getCause().getMessage());
        }
        JTextArea area = new JTextArea(text.toString(), 6, 50);
        area.setEditable(false);
        area.setLineWrap(true);
        getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        getContentPane().add(close, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
    }
}
