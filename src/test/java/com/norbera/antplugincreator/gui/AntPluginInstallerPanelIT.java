/*
 * Integration tests that drive the installer panel without a screen. A custom option-pane UI
 * records each dialog's message, and a helper fills the path field and clicks Install. The tests
 * then check what the install did to a temporary project folder. One test installs twice into a
 * project whose build.xml comes from a resource, and checks for the copied jar and a single
 * taskdef as the first element. The other gives a non-XML build.xml and expects the manual-install
 * message with the file left untouched.
 */
package com.norbera.antplugincreator.gui;

import com.norbera.nativeimage.NativeImage;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicOptionPaneUI;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs headless against target/NativeImage.jar: the panel only builds inside the jar.
 */
public class AntPluginInstallerPanelIT {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Records the message of the last dialog the panel opens; headless, the dialog then throws.
     */
    public static class RecordingOptionPaneUI extends BasicOptionPaneUI {
        /**
         * Static because Swing calls the static factory below, not an instance method; install
         * resets it to null before each click so a message from an earlier run cannot pass.
         */
        static Object message;

        /**
         * UIManager calls this factory by reflection when a JOptionPane is built, which is before
         * the dialog is created and throws, so the message is already captured.
         */
        public static ComponentUI createUI(JComponent pane) {
            message = ((JOptionPane) pane).getMessage();
            return new RecordingOptionPaneUI();
        }
    }

    @BeforeClass
    public static void recordDialogs() {
        // Registering the class name under the "OptionPaneUI" key makes every JOptionPane built
        // afterwards in this JVM use the recording UI.
        UIManager.put("OptionPaneUI", RecordingOptionPaneUI.class.getName());
    }

    /**
     * Sets the project path as Browse does, clicks Install and returns the closing dialog's message.
     */
    private static Object install(File project) throws Exception {
        AntPluginInstallerPanel panel = new AntPluginInstallerPanel(NativeImage.class);
        JButton installButton = null;
        // Only the panel's direct children are searched: every JTextField gets the path, and the
        // last button labelled Install is kept.
        for(Component component : panel.getComponents()) {
            if(component instanceof JTextField) {
                ((JTextField) component).setText(project.getAbsolutePath());
            }
            else if(component instanceof JButton && "Install".equals(((JButton) component).getText())) {
                installButton = (JButton) component;
            }
        }
        // Enabled by hand since only the text was set; if no Install button was found this line
        // fails with a NullPointerException.
        installButton.setEnabled(true);
        RecordingOptionPaneUI.message = null;
        try {
            // doClick runs the action on this thread, so reaching fail means no dialog was opened;
            // a HeadlessException is the expected end.
            installButton.doClick();
            fail("no dialog");
        }
        catch(HeadlessException expected) {
        }
        return RecordingOptionPaneUI.message;
    }

    @Test
    public void installCopiesJarAndAddsTaskdefOnce() throws Exception {
        File project = temp.newFolder("My App");
        File buildXml = new File(project, "build.xml");
        Files.copy(getClass().getResourceAsStream("build.xml"), buildXml.toPath());

        assertEquals("Installation completed successfully !", install(project));
        // The second install must still report success, while the counts below show it added
        // nothing.
        assertEquals("Installation completed successfully !", install(project));

        assertTrue(new File(project, "NativeImage.jar").isFile());
        assertFalse(new String(Files.readAllBytes(buildXml.toPath()), "UTF-8").contains("<!--"));
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(buildXml).getDocumentElement();
        // Exactly one each of taskdef, description and import means the repeat install added no
        // second taskdef and the existing elements survived.
        assertEquals(1, root.getElementsByTagName("taskdef").getLength());
        assertEquals(1, root.getElementsByTagName("description").getLength());
        assertEquals(1, root.getElementsByTagName("import").getLength());
        Node first = root.getFirstChild();
        // Skips whitespace text and other non-element nodes to reach the root's first element,
        // which must be the taskdef; with no element child this loop ends in a
        // NullPointerException.
        while(first.getNodeType() != Node.ELEMENT_NODE) {
            first = first.getNextSibling();
        }
        Element taskdef = (Element) first;
        assertEquals("taskdef", taskdef.getTagName());
        assertEquals("nativeimage", taskdef.getAttribute("name"));
        assertEquals("com.norbera.nativeimage.NativeImage", taskdef.getAttribute("classname"));
        // The classpath is relative because the jar is copied into the project folder beside
        // build.xml.
        assertEquals("NativeImage.jar", taskdef.getAttribute("classpath"));
    }

    @Test
    public void unreadableBuildXmlIsLeftToTheUser() throws Exception {
        File project = temp.newFolder("App");
        File buildXml = new File(project, "build.xml");
        Files.write(buildXml.toPath(), "not xml".getBytes("UTF-8"));

        assertEquals("Cannot add <taskdef .../> line in build.xml file !\nYou have to add it manually.", install(project));
        // A build.xml that cannot be parsed must be left byte for byte as it was.
        assertEquals("not xml", new String(Files.readAllBytes(buildXml.toPath()), "UTF-8"));
    }
}
