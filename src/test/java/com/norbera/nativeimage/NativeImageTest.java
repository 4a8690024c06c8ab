package com.norbera.nativeimage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class NativeImageTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private String userHome;
    private File app;
    private File jar;

    @Before
    public void setUp() throws IOException
    {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", temp.newFolder("home").getAbsolutePath());
        app = temp.newFolder("App");
        jar = new File(app, "dist/App.jar");
        jar.getParentFile().mkdirs();
        Files.write(jar.toPath(), new byte[] {1});
    }

    @After
    public void tearDown()
    {
        System.setProperty("user.home", userHome);
    }

    /**
     * Runs the target "ni" of a build.xml in App that defines the task as the installer does.
     */
    private void run(String attributes) throws IOException
    {
        File buildXml = new File(app, "build.xml");
        Files.write(buildXml.toPath(), ("<project name=\"App\" default=\"ni\">\n"
                + "    <taskdef name=\"nativeimage\" classname=\"com.norbera.nativeimage.NativeImage\"/>\n"
                + "    <target name=\"ni\"><nativeimage " + attributes + "/></target>\n"
                + "</project>\n").getBytes("UTF-8"));
        Project project = new Project();
        project.init();
        // Surefire's "basedir" system property would otherwise win over the build file's folder.
        project.setBaseDir(app);
        ProjectHelper.configureProject(project, buildXml);
        project.executeTarget("ni");
    }

    private void assertFails(String attributes, String message) throws IOException
    {
        try
        {
            run(attributes);
            fail("no BuildException");
        }
        catch(BuildException ex)
        {
            assertEquals(message, ex.getMessage());
        }
        assertFalse(new File(app, "Compiler.bat").exists());
    }

    @Test
    public void runsCompilerBatFromTargetAndCleansUp() throws IOException
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            // cmd.exe is missing here, so the run itself fails once the command is built.
            assertFails("nofallback=\"true\" debug=\"true\" target=\"out\"", "Cannot execute Compiler.bat correctly !");
        }
        finally
        {
            System.setOut(out);
        }
        File target = new File(app, "out");
        assertTrue(target.isDirectory());
        assertTrue(printed.toString().contains("cmd.exe /C cd \"" + target.getAbsolutePath()
                + "\" && \"../Compiler.bat\" \"../dist/App.jar\" --debug --no-fallback"));
        assertTrue(jar.exists());
    }

    @Test
    public void missingJarFails() throws IOException
    {
        assertFails("jar=\"nope.jar\"", "jar file not exists !");
    }

    @Test
    public void noNativeImageFileSkipsTaskAndDeletesSrc() throws IOException
    {
        File settings = new File(System.getProperty("user.home"), "AppData/Roaming/NativeImageAntPlugin");
        settings.mkdirs();
        new File(settings, "noNativeImage").createNewFile();
        run("deletesrc=\"true\" target=\"out\"");
        assertFalse(new File(app, "out").exists());
        assertFalse(new File(app, "Compiler.bat").exists());
        assertFalse(jar.exists());
    }
}
