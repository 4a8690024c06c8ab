/*
 * Opens a window holding the installer panel built for the NativeImage task class. If the panel
 * cannot be built, the stack trace is printed and the process exits with status 1.
 */
package com.norbera.nativeimage;

import com.norbera.antplugincreator.gui.AntPluginInstallerPanel;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the installer of the nativeimage task: java -jar NativeImage.jar
 */
public class Main
{
    public static void main(String[] args)
    {
        // Swing components must be built and shown on the event dispatch thread, so all frame
        // setup runs inside invokeLater.
        SwingUtilities.invokeLater(() ->
        {
            try
            {
                JFrame frame = new JFrame("NativeImage Ant plugin installer");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(new AntPluginInstallerPanel(NativeImage.class));
                frame.pack();
                frame.setVisible(true);
            }
            catch(AntPluginInstallerPanel.CannotCreatePanel ex)
            {
                ex.printStackTrace();
                System.exit(1);
            }
        });
    }
}
