/*
 * Swing panel that installs an Ant task plugin into a project the user picks: it copies the
 * running jar into the project folder and adds a taskdef element to the project's build.xml. A
 * static block loads three text templates once. The constructor creates the given Task, fills the
 * ${taskname}, ${classname} and ${classpath} placeholders (and ${name_plugin} in the explanation)
 * and then builds the widgets that show the results. Browse enables Install only for a directory
 * that holds a build.xml. Install copies the jar, removes bundled comment blocks from build.xml
 * and, when no taskdef with the task's name exists yet, parses, re-indents and rewrites the file
 * with the taskdef text. Other helpers open build.xml in an external program through cmd.exe and a
 * Windows registry query.
 */
package com.norbera.antplugincreator.gui;

import com.norbera.antplugincreator.Task;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The three static templates are shared by every instance, while the derived strings and the
 * widgets belong to one panel.
 */
public class AntPluginInstallerPanel extends javax.swing.JPanel {
    
    /**
     * Set by the static block at class load; stays null if its resource load fails, and the
     * constructor calls replace on it.
     */
    private static String base_taskdef_presentation;
    private static String base_taskdef_tocopy;
    private static String base_taskdef_explications;

    private String taskName; // Nom (pour taskdef : name="")
    private String taskClassname; // Classname (pour taskdef : classname="")
    /**
     * Rendered as HTML in the read-only preview pane.
     */
    private String taskdef_presentation; // base_taskdef_presentation[Changed]
    /**
     * Plain taskdef text: the Copy button puts it on the clipboard, and setBuildXml writes it into
     * build.xml in place of the <adder/> marker.
     */
    private String taskdef_tocopy; // base_taskdef_tocopy[Changed]
    /**
     * Rendered as HTML in the explanation pane.
     */
    private String taskdef_explications; // base_taskdef_explications[Changed]

    /**
     * Requires running from a jar: getJarFile returns null otherwise, and then an error dialog is
     * shown and the JVM exits with status 1 instead of throwing. Reflection failures and the
     * IOException from decoding the path are wrapped in CannotCreatePanel. Example: a task named
     * "Zip" with classname "a.b.Zip" in "plug.jar" turns ${taskname} into "zip", ${classname} into
     * "a.b.Zip" and ${classpath} into "plug.jar".
     */
    public AntPluginInstallerPanel(Class<? extends Task> task_creator) throws CannotCreatePanel {
        try {
            File jar_executed = getJarFile();

            if(jar_executed != null) {
                try {
                    // Needs an accessible no-argument constructor; InstantiationException or
                    // IllegalAccessException is wrapped in CannotCreatePanel below.
                    Task task = task_creator.newInstance();
                    // A null task name falls back to the task's simple class name. Either way the
                    // name is lower-cased, so isTaskdefExists compares against the lower-cased
                    // form.
                    taskName = (task._getName() == null) ? task.getClass().getSimpleName().toLowerCase() : task._getName().toLowerCase();
                    // Used as returned, unlike the name, which is lower-cased.
                    taskClassname = task._getClassname();

                    // Only the jar's file name goes into ${classpath}, not its full path; this
                    // matches copyJar, which copies the jar into the project folder under that
                    // same file name.
                    taskdef_presentation = base_taskdef_presentation.replace("${taskname}", taskName).replace("${classname}", taskClassname).replace("${classpath}", jar_executed.getName());
                    taskdef_tocopy = base_taskdef_tocopy.replace("${taskname}", taskName).replace("${classname}", taskClassname).replace("${classpath}", jar_executed.getName());
                    // Only the explanation template gets ${name_plugin}, which is the task class's
                    // simple name and is not lower-cased.
                    taskdef_explications = base_taskdef_explications.replace("${name_plugin}", task.getClass().getSimpleName()).replace("${taskname}", taskName).replace("${classname}", taskClassname).replace("${classpath}", jar_executed.getName());

                    // Must run after the three derived strings are set, because initComponents
                    // loads them into the text panes.
                    initComponents();
                    browseButton.requestFocus();
                }
                catch(InstantiationException | IllegalAccessException e) {
                    throw new CannotCreatePanel(e);
                }
            }
            else {
                // Exiting here means the caller never receives a panel in this case.
                JOptionPane.showMessageDialog(null, "You need to run the program through the jar file !", "Execution problem", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
        }
        catch (IOException ex) {
            throw new CannotCreatePanel(ex);
        }
    }
    
    /**
     * Works in two passes. A text-level cleanup always rewrites the file first. Then, only if no
     * taskdef with taskName exists, a DOM pass re-reads the cleaned file and adds the taskdef.
     * Running Install twice therefore adds the taskdef once, while the cleanup runs each time.
     * CannotReadBuildXml comes from isTaskdefExists when the cleaned file cannot be parsed. Parser
     * and transformer errors in the second pass are shown in a dialog here and not passed to the
     * caller.
     */
    private void setBuildXml(String nameProject, File buildXml) throws CannotReadBuildXml, IOException {
        deleteBaseCommentBuildXml(nameProject, buildXml);

        // The duplicate check uses only the name attribute and needs an exact match with the
        // lower-cased task name. A taskdef with that name but another classname counts as
        // existing.
        if(isTaskdefExists(buildXml, taskName) == false) {
            try {
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                // External entities are not resolved
                docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                Document doc = docBuilder.parse(buildXml);
                
                // Strips the leading whitespace of each line in text nodes so that the indentation
                // the transformer adds below does not pile up on top of the old indentation.
                removeIndentations(doc);
                
                Element project = doc.getDocumentElement();
                // Empty marker element. Inserting taskdef_tocopy as a text node would escape its
                // angle brackets on output. This element serializes as <adder/>, and that text is
                // swapped for the raw taskdef string before writing.
                Element adder = doc.createElement("adder");
                
                System.out.println(adder.getTextContent());
                
                // Inserting the marker as the project's first child puts the taskdef ahead of the
                // targets. A project with no children gets it appended instead.
                Node firstChild = project.getFirstChild();
                if (firstChild != null) {
                    project.insertBefore(adder, firstChild);
                } else {
                    project.appendChild(adder);
                }
                
                // Merges adjacent text nodes left over after the whitespace stripping.
                doc.normalize();

                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                // Indent amount understood by the JDK's built-in transformer; together with INDENT
                // "yes", each nesting level is indented by four spaces.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");

                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                DOMSource source = new DOMSource(doc);

                // Serializes to a string rather than straight to the file so that the marker can
                // be replaced before anything is written.
                transformer.transform(source, result);

                // The <adder/> placeholder is replaced by the taskdef text
                try(BufferedWriter bw = Files.newBufferedWriter(buildXml.toPath())) {
                    // The writer truncates build.xml and writes UTF-8. It is only opened after the
                    // transform has succeeded, so a failure above leaves the cleaned file from
                    // deleteBaseCommentBuildXml in place.
                    bw.write(writer.toString().replace("<adder/>", taskdef_tocopy));
                }
            } catch (ParserConfigurationException | SAXException | TransformerException ex) {
                // The error is reported here and not rethrown, so the caller carries on as after a
                // normal return.
                JOptionPane.showMessageDialog(this, "It seems that the build.xml file is not produced as it should !", "Build.xml error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Creates the widgets, loads the templated text into the two panes and lays everything out
     * with GroupLayout. Install starts disabled, and only browseButtonActionPerformed enables it.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        projectPathLabel = new JLabel();
        projectPathTextField = new JTextField();
        browseButton = new JButton();
        separator1 = new JSeparator();
        buildXmlLabel = new JLabel();
        jScrollPane1 = new JScrollPane();
        buildXmlTextField = new JTextPane();
        copyButton = new JButton();
        installButton = new JButton();
        jScrollPane2 = new JScrollPane();
        explicationTextPane = new JTextPane();
        jSeparator1 = new JSeparator();
        jLabel1 = new JLabel();

        // Equal minimum, maximum and preferred sizes fix the panel at 1300 by 420 pixels under any
        // layout that honours those sizes.
        setMaximumSize(new java.awt.Dimension(1300, 420));
        setMinimumSize(new java.awt.Dimension(1300, 420));
        setPreferredSize(new java.awt.Dimension(1300, 420));

        projectPathLabel.setText("<html><head></head><body style=\"font-family:Tahoma;font-size:9px;\">Project path:</body></html>");

        projectPathTextField.setEditable(false);
        projectPathTextField.setHorizontalAlignment(JTextField.CENTER);
        projectPathTextField.setToolTipText("Project path");

        browseButton.setText("Browse");
        browseButton.setToolTipText("Find a project");
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });

        buildXmlLabel.setText("<html><head></head><body style=\"font-family:Tahoma;font-size:9px;\">The following line will be added to the project's <span style=\"color:blue;font-style:italic;text-decoration: underline dotted;\">build.xml</span> :</body></html>");
        buildXmlLabel.setToolTipText("Click on me to open the build.xml file");
        buildXmlLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        buildXmlLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                buildXmlLabelMouseClicked(evt);
            }
        });

        buildXmlTextField.setEditable(false);
        buildXmlTextField.setContentType("text/html");
        // With the HTML content type, the presentation template is rendered rather than shown as
        // markup.
        buildXmlTextField.setText(taskdef_presentation);
        buildXmlTextField.setToolTipText("Ant task to copy into build.xml file");
        jScrollPane1.setViewportView(buildXmlTextField);

        copyButton.setText("Copy");
        copyButton.setToolTipText("Copy the line to the clipboard");
        copyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                copyButtonActionPerformed(evt);
            }
        });

        installButton.setText("Install");
        installButton.setToolTipText("Install the Ant plugin");
        // Stays disabled until Browse accepts a folder. installButtonActionPerformed still checks
        // the folder again, because the disk may change between the two clicks.
        installButton.setEnabled(false);
        installButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                installButtonActionPerformed(evt);
            }
        });

        explicationTextPane.setEditable(false);
        explicationTextPane.setContentType("text/html");
        explicationTextPane.setText(taskdef_explications);
        explicationTextPane.setToolTipText("Here's a little explanation of what the installer actually does");
        jScrollPane2.setViewportView(explicationTextPane);

        jLabel1.setText("<html><head></head><body style=\"font-family:Tahoma;font-size:9px;\">How will the installation take place ?</body></html>");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(projectPathLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(projectPathTextField)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(browseButton))
                    .addComponent(separator1)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(installButton))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 1207, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(copyButton))
                    .addComponent(jSeparator1)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(buildXmlLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        
        // The three buttons share the width of the widest one.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {browseButton, copyButton, installButton});
        
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(browseButton)
                    .addComponent(projectPathLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(projectPathTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(separator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buildXmlLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(copyButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(installButton)
                .addContainerGap())
        );
        
        // All the listed components take the height of the tallest one among them.
        layout.linkSize(SwingConstants.VERTICAL, new Component[] {browseButton, buildXmlLabel, copyButton, installButton, jLabel1, jScrollPane1, projectPathLabel, projectPathTextField});
    }

    /**
     * Only single directories can be picked. The check both sets the path and enables or disables
     * Install. When a folder is rejected, Install is disabled, but any earlier accepted path stays
     * in the text field and is still used by the build.xml label.
     */
    private void browseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        chooser.setApproveButtonText("Choose");
        chooser.setDialogTitle("Search for your project");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setMultiSelectionEnabled(false);

        int result = chooser.showOpenDialog(this);

        if (result == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            
            // Accepts a folder only if it exists, is a directory and holds an entry named
            // build.xml.
            boolean condition = file.exists() && file.isDirectory() && (new File(file, "build.xml").exists());
            
            installButton.setEnabled(condition);
            
            if(condition) {
                projectPathTextField.setText(file.getAbsolutePath());
                installButton.requestFocus();
            }
            else {
                JOptionPane.showMessageDialog(this, "Folder \"" + file.getAbsolutePath() + "\" does not exist or does not have a build.xml file", "No project", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Copies the plain taskdef text, not the HTML preview. The null owner means no notification
     * when the clipboard content is later replaced.
     */
    private void copyButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(new StringSelection(taskdef_tocopy), null);
    }

    /**
     * Reads the path at click time and checks it again. The jar is copied before build.xml is
     * edited, so an IOException from either step shows the same build.xml dialog. When build.xml
     * cannot be parsed, the jar has already been copied, and the file is opened so the user can
     * add the line by hand.
     */
    private void installButtonActionPerformed(java.awt.event.ActionEvent evt) {
        String path = projectPathTextField.getText();
        
        if(path.isEmpty() == false) {
            File file = new File(path);
            File build = new File(path, "build.xml");

            if(file.exists()  && file.isDirectory() && build.exists()) {
                try {
                    copyJar(file.getAbsolutePath());
                    setBuildXml(file.getName(), build);
                    JOptionPane.showMessageDialog(this, "Installation completed successfully !", "Success", JOptionPane.INFORMATION_MESSAGE);
                } 
                catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, "Cannot handle build.xml file !", "Build.xml error", JOptionPane.ERROR_MESSAGE);
                }
                catch(CannotReadBuildXml ex) {
                    JOptionPane.showMessageDialog(this, "Cannot add <taskdef .../> line in build.xml file !\nYou have to add it manually.", "Unable to read build.xml file", JOptionPane.WARNING_MESSAGE);
                    openFileWithNavigator(build);
                }
            }
            else if(file.exists() == false) {
                JOptionPane.showMessageDialog(this, "Project "+ path +" does not exist !", "Non-existent file", JOptionPane.WARNING_MESSAGE);
            }
            else if(build.exists() == false){
                JOptionPane.showMessageDialog(this, "File \""+ build.getAbsolutePath() +"\" does not exist !", "Non-existent file", JOptionPane.WARNING_MESSAGE);
            }
        }
        else {
            JOptionPane.showMessageDialog(this, "No project defined !\nPlease choose a project.", "No project", JOptionPane.WARNING_MESSAGE);
        }
        
        
    }
    
    /**
     * Opens build.xml from the displayed path. If that file no longer exists,
     * openFileWithNavigator does nothing.
     */
    private void buildXmlLabelMouseClicked(java.awt.event.MouseEvent evt) {
        String path = projectPathTextField.getText();
        
        if(path.isEmpty() == false) {
            openFileWithNavigator(new File(path, "build.xml"));
        }
        else {
            browseButton.requestFocus();
            JOptionPane.showMessageDialog(this, "No project defined !\nPlease choose a project.", "No project", JOptionPane.WARNING_MESSAGE);
        }
    }
    
    /**
     * The message carries the absolute path of the file, but the callers in this class only react
     * to the exception type.
     */
    private static class CannotReadBuildXml extends Exception {
        public CannotReadBuildXml(File buildXml) {
            super("Cannot read \"" + buildXml.getAbsolutePath() + "\" !");
        }
    }

    /**
     * An inner, non-static class, so each instance needs an enclosing panel; the constructor
     * supplies the one being built.
     */
    public class CannotCreatePanel extends Exception {
        public CannotCreatePanel(Throwable cause) {
            super(cause);
        }
    }
    
    /**
     * Starts the command and reads standard output to its end, then standard error, discarding
     * both. The method returns only once both streams are closed, and it does not check the exit
     * status.
     */
    private static void executeWithResult(String... commands) throws IOException {
        Process p = new ProcessBuilder(commands).start();
        
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            while ((br.readLine()) != null) {}
        }
        
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
            while ((br.readLine()) != null){}
        }
    }
    
    /**
     * Parses the file fresh on each call, without resolving external entities. Any parse or I/O
     * failure becomes CannotReadBuildXml. getAttribute returns an empty string for a missing name,
     * so unnamed taskdefs never match a non-empty task name.
     */
    private static boolean isTaskdefExists(File buildXml, String taskdefName) throws CannotReadBuildXml {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // External entities are not resolved
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(buildXml);
            // Collects taskdef elements at any depth in document order, not only direct children
            // of the project element.
            NodeList nodeList = doc.getElementsByTagName("taskdef");
            
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                if (element.getAttribute("name").equals(taskdefName)) {
                    return true;
                }
            }
        }
        catch (SAXException | IOException | ParserConfigurationException ex) {
            throw new CannotReadBuildXml(buildXml);
        }
        return false;
    }
    
    /**
     * Copies the code source of this class into the project folder. A path ending in "classes"
     * means the code runs from a compiled class directory, and then nothing is copied and no error
     * is raised. Example: "/C:/x/My%20Plugin.jar" is decoded to "/C:/x/My Plugin.jar" and copied
     * to "<project>/My Plugin.jar". REPLACE_EXISTING overwrites a copy left by an earlier install.
     */
    private static void copyJar(String destinationPath) throws IOException {
        String jarFilePath = AntPluginInstallerPanel.class.getProtectionDomain().getCodeSource().getLocation().getPath();

        if(jarFilePath.endsWith("classes") || jarFilePath.endsWith("classes/") || jarFilePath.endsWith("classes\\")) return;

        Path sourcePath = (new File(URLDecoder.decode(jarFilePath, "UTF-8"))).toPath();
        Path destination = Paths.get(destinationPath, sourcePath.getFileName().toString());

        Files.copy(sourcePath, destination, StandardCopyOption.REPLACE_EXISTING);
    }
    
    /**
     * Returns null unless the decoded code-source name ends in ".jar". For example,
     * ".../target/classes" gives null, and ".../plug.jar" gives an absolute File for plug.jar. The
     * constructor treats null as fatal.
     */
    private static File getJarFile() throws IOException {
        File file = new File(URLDecoder.decode(AntPluginInstallerPanel.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8"));
        
        return (file.getName().equalsIgnoreCase("classes") == false && file.getName().endsWith(".jar")) ? new File(file.getAbsolutePath()) : null;
    }
    
    /**
     * A text-level edit, not an XML one, and the file is always rewritten. First, a run target
     * that depends on "<project name with spaces replaced by underscores>-impl.jar" is made to
     * depend on "impl.jar". For example, the project folder "My App" matches
     * depends="My_App-impl.jar". Then each exact occurrence of each bundled comment text is
     * removed. setBuildXml ignores the returned content.
     */
    private static String deleteBaseCommentBuildXml(String nameProject, File buildXml) throws IOException {
        // Lines are rejoined with "\n", so CRLF files are rewritten with LF endings and the
        // trailing newline is dropped. The file is read and written back as UTF-8.
        String content;
        try(Stream<String> lines = Files.lines(Paths.get(buildXml.getAbsolutePath()))) {
            content = lines.collect(Collectors.joining("\n"));
        }
        
        // nameProject is the project folder's name as passed by installButtonActionPerformed, and
        // the match needs the exact attribute text and spacing.
        content = content.replace("<target name=\"run\" depends=\"" + nameProject.replace(" ", "_") + "-impl.jar\">", "<target name=\"run\" depends=\"impl.jar\">");
        
        HashMap<String, String> commentsToDelete = getCommentsToDelete();
        
        // Only the map values are used here. The order of removal follows HashMap iteration order,
        // which is unspecified, and that matters only if one comment text contains another.
        for (Map.Entry<String, String> entry : commentsToDelete.entrySet()) {
            content = content.replace(entry.getValue(), "");
        }
        
        try(BufferedWriter bw = Files.newBufferedWriter(buildXml.toPath())) {
            bw.write(content);
        }
        
        return content;
    }
    
    /**
     * Returns absolute resource paths beginning with "/" so that loadTextFile can pass them to
     * getResourceAsStream. From a classes directory, only files directly inside the package folder
     * are listed. From a jar, every non-directory entry whose name starts with the package path is
     * listed, including entries in nested folders. An IOException while opening the jar yields an
     * empty list without any message.
     */
    private static List<String> listFilesInPackage(String namePackage){
        List<String> files = new ArrayList<>();
        String jarPath = AntPluginInstallerPanel.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        
        if(jarPath.endsWith("classes") || jarPath.endsWith("classes/") || jarPath.endsWith("classes\\")) {
            File base = new File(jarPath);
            File packagePath = new File(base, namePackage);
            
            for (File file : packagePath.listFiles()) {
                if(file.exists() && file.isFile()) {
                    files.add("/" + namePackage + "/" + file.getName());
                }
            }
        }
        else {
            try (JarFile jarFile = new JarFile(URLDecoder.decode(jarPath, "UTF-8"))) {
                Enumeration<JarEntry> entries = jarFile.entries();
                
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String entryName = entry.getName();
                    
                    // This is a prefix test on the entry name, so any entry whose path begins with
                    // the same characters is included as well.
                    if (entryName.startsWith(namePackage) && entry.isDirectory() == false) {
                        files.add("/" + entryName);
                    }
                }
            }
            catch (IOException e) {
            }
        }
        
        return files;
    }
    
    /**
     * Reads a classpath resource byte by byte and appends each byte as the char with the same
     * numeric value. The loop ends when read returns -1 at the end of the stream, or at a zero
     * byte.
     */
    private static String loadTextFile(String textFilePath) throws IOException {
        StringBuilder sb = new StringBuilder();
        
        // A path beginning with "/" is resolved from the classpath root rather than from this
        // class's package.
        try(BufferedInputStream bis = new BufferedInputStream(AntPluginInstallerPanel.class.getResourceAsStream(textFilePath))) {
            int c;
            while((c = bis.read()) > 0) {
                sb.append((char)c);
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Maps each bundled ".txt" resource in the comment folder to its text. Other entries in that
     * folder are skipped.
     */
    private static HashMap<String, String> getCommentsToDelete() throws IOException {
        HashMap<String, String> map = new HashMap<>();
        List<String> paths = listFilesInPackage("com/norbera/antplugincreator/assets/deletecomments");
        
        for(String path : paths) {
            if(path.endsWith(".txt")) {
                // The key is the last path segment. For example,
                // "/com/norbera/antplugincreator/assets/deletecomments/a.txt" gives the key
                // "a.txt".
                String[] splitPath = path.split("/");
                
                map.put(splitPath[splitPath.length - 1], loadTextFile(path));
            }
        }
        
        return map;
    }
    
    /**
     * Does nothing for a missing file. Otherwise it takes the program name from getDefaultBrowser,
     * uses a fixed fallback executable when that is null or empty, and launches it through the
     * Windows shell. Launch failures are ignored.
     */
    private static void openFileWithNavigator(File file) {
        if(file.exists()) {
            try {
                String appToLaunch = getDefaultBrowser();

                if (appToLaunch == null || appToLaunch.isEmpty()) {
                    appToLaunch = "notepad.exe";
                }

                // Everything after /C is passed as one argument, and cmd.exe parses it itself. The
                // call returns only after the launched command's output streams close.
                executeWithResult("cmd.exe", "/C start " + appToLaunch + " \"" + file.getAbsolutePath());
            }
            catch (IOException e) {}
        }
    }
    
    /**
     * Queries the current user's http association ProgId with REG QUERY and takes the text after
     * REG_SZ on the first line that contains it. Case-insensitive substring checks, tried in
     * order, map that text to an executable name. An unknown ProgId, no matching line or an
     * IOException all give null, which the caller replaces with its fallback.
     */
    private static String getDefaultBrowser() {
        try {
            Process process = Runtime.getRuntime().exec("REG QUERY HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\Shell\\Associations\\UrlAssociations\\http\\UserChoice /v ProgId");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;

            while ((line = reader.readLine()) != null) {
                if (line.contains("REG_SZ")) {
                    // Example: the line "    ProgId    REG_SZ    SomeHTML" split on "REG_SZ"
                    // leaves "    SomeHTML" at index 1, which is trimmed to "SomeHTML"; that value
                    // matches none of the checks below, so null is returned.
                    String value = line.split("REG_SZ")[1].trim();

                    if(value == null) {
                        return "notepad.exe";
                    }
                    
                    if ((value.toUpperCase().contains("EDGE") || value.equals("IE.HTTP"))) {
                        return "msedge.exe";
                    } else if (value.toUpperCase().contains("FIREFOX")) {
                        return "firefox.exe";
                    } else if (value.toUpperCase().contains("CHROME")) {
                        return "chrome.exe";
                    } else {
                        return null;
                    }
                }
            }
        }
        catch (IOException e) {}
        
        return null;
    }
    
    /**
     * Recurses from the document node through elements. Only text nodes are changed, and comments,
     * CDATA sections and attributes are left as they are.
     */
    private static void removeIndentations(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.DOCUMENT_NODE) {
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                removeIndentations(children.item(i));
            }
        }
        else if (node.getNodeType() == Node.TEXT_NODE) {
            // (?m) makes ^ match at the start and after each line break, and \s+ also matches
            // newlines. So a whitespace-only node such as "\n        " becomes empty, and "a\n
            // b" becomes "a\nb".
            node.setTextContent(node.getTextContent().replaceAll("(?m)^\\s+", ""));
        }
    }

    // Variables declaration - do not modify
    private JButton browseButton;
    private JLabel buildXmlLabel;
    private JTextPane buildXmlTextField;
    private JButton copyButton;
    private JTextPane explicationTextPane;
    private JButton installButton;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSeparator jSeparator1;
    private JLabel projectPathLabel;
    /**
     * Read-only; its text is the only place the chosen project path is kept, and both Install and
     * the build.xml label read it.
     */
    private JTextField projectPathTextField;
    private JSeparator separator1;
    
    // End of variables declaration

    static {
        // Runs once at class initialization, before any constructor. An IOException is only
        // logged, and the loads after the failing one in this block are skipped, so those
        // templates stay null.
        try {
            base_taskdef_presentation = loadTextFile("/com/norbera/antplugincreator/assets/base_taskdef_presentation.html");
            base_taskdef_tocopy = loadTextFile("/com/norbera/antplugincreator/assets/base_taskdef_tocopy.xml");
            base_taskdef_explications = loadTextFile("/com/norbera/antplugincreator/assets/base_taskdef_explications.html");
        }
        catch (IOException ex) {
            Logger.getLogger(AntPluginInstallerPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
