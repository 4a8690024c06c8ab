/*
 * Tests the nativeimage Ant task by writing a build.xml that declares it, running its target
 * through Ant's API and checking files under a temporary App folder. user.home is pointed at a
 * temporary folder before each test and restored after it, so the settings folder one test creates
 * stays out of the real home. The tests supply a fake Compiler.bat written as a shell script, and
 * several check it is gone after the run.
 */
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

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class NativeImageTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Like native-image, makes "<jar name>.exe" in the folder it is run from.
     */
    private static final String BUILD_EXE = "cp \"$1\" \"$(basename \"$1\" .jar).exe\"";

    /**
     * Kept so tearDown can restore it, because system properties are shared by the whole JVM and
     * would leak into later tests.
     */
    private String userHome;
    private File app;
    private File jar;

    @Before
    public void setUp() throws IOException
    {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", temp.newFolder("home").getAbsolutePath());
        app = temp.newFolder("App");
        // A one-byte jar holding 1; the fake compiler copies it, so an exe holding {1} proves it
        // was built from this jar.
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
        // Loads Ant's default tasks and properties before the build file is parsed.
        project.init();
        // Surefire's "basedir" system property would otherwise win over the build file's folder.
        project.setBaseDir(app);
        ProjectHelper.configureProject(project, buildXml);
        // A BuildException thrown by the task comes out of executeTarget, which assertFails relies
        // on.
        project.executeTarget("ni");
    }

    /**
     * Writes the project's own Compiler.bat, which the task runs instead of its own; the tests'
     * cmd.exe runs it with sh.
     */
    private void compiler(String body) throws IOException
    {
        File compiler = new File(app, "Compiler.bat");
        Files.write(compiler.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes("UTF-8"));
        // Marked executable so the #! line lets the shell run it directly.
        compiler.setExecutable(true);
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
        // Compiler.bat must be removed even when the task fails.
        assertFalse(new File(app, "Compiler.bat").exists());
    }

    @Test(timeout = 30000)
    public void buildsExeInTargetAndCleansUp() throws IOException
    {
        // Writes 100000 'x' characters to stderr before building; a child whose output is left
        // unread can block once the pipe buffer fills, and the timeout turns that into a failure.
        compiler("head -c 100000 /dev/zero | tr '\\0' x >&2; " + BUILD_EXE);
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush keeps the captured text complete for the search below; stderr goes to a
        // discarded buffer.
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try
        {
            run("nofallback=\"true\" debug=\"true\" target=\"out\"");
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        File target = new File(app, "out");
        // From target App/out, the compiler and the jar are given relative to it as
        // "../Compiler.bat" and "../dist/App.jar", with --debug before --no-fallback.
        assertTrue(printed.toString().contains("cmd.exe /C cd /d \"" + target.getAbsolutePath()
                + "\" && \"../Compiler.bat\" \"../dist/App.jar\" --debug --no-fallback"));
        assertTrue(new File(target, "App.exe").exists());
        assertFalse(new File(app, "Compiler.bat").exists());
        assertTrue(jar.exists());
    }

    @Test
    public void failedCompileFailsBuildAndKeepsJar() throws IOException
    {
        compiler("exit 3");
        // Exit status 3 must fail the build with this message, and deletesrc="true" must not
        // delete the jar after a failed compile.
        assertFails("deletesrc=\"true\"", "Cannot execute Compiler.bat correctly !");
        assertTrue(jar.exists());
    }

    @Test
    public void useabsolutepathMovesExeBesideJar() throws IOException
    {
        compiler(BUILD_EXE);
        // With useabsolutepath the exe ends up beside the jar in dist, not in the out target
        // folder.
        run("useabsolutepath=\"true\" target=\"out\"");
        File exe = new File(app, "dist/App.exe");
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(exe.toPath()));
        assertFalse(new File(app, "out/App.exe").exists());
        // With the jar's folder as target the executable is already where it belongs.
        compiler(BUILD_EXE);
        run("useabsolutepath=\"true\"");
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(exe.toPath()));
    }

    @Test
    public void missingJarFails() throws IOException
    {
        // The jar attribute names a file that does not exist under App.
        assertFails("jar=\"nope.jar\"", "jar file not exists !");
    }

    @Test
    public void noNativeImageFileSkipsTaskAndKeepsJar() throws IOException
    {
        // The task's settings folder under the redirected user.home; an empty file named
        // noNativeImage there makes the run skip compiling.
        File settings = new File(System.getProperty("user.home"), "AppData/Roaming/NativeImageAntPlugin");
        settings.mkdirs();
        new File(settings, "noNativeImage").createNewFile();
        run("deletesrc=\"true\" target=\"out\"");
        // No out folder means nothing was built, and the jar survives despite deletesrc="true".
        assertFalse(new File(app, "out").exists());
        assertFalse(new File(app, "Compiler.bat").exists());
        assertTrue(jar.exists());
    }
}
