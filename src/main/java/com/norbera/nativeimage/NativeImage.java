/*
 * Turns a jar into a native executable by running a Compiler.bat script through cmd.exe as an Ant
 * task. start() resolves the jar and target paths against the project base directory and finds
 * Compiler.bat there, writing it from a classpath resource when it is absent. It runs the script
 * from inside the target directory with relative paths, and runs it again with absolute paths when
 * stderr shows the relative script was not found or when useabsolutepath is true. end() removes
 * Compiler.bat, and it deletes the jar only when the built flag, set by a successful start(), is
 * true and deletesrc is true.
 */
package com.norbera.nativeimage;

import com.norbera.antplugincreator.Task;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import org.apache.tools.ant.BuildException;

public class NativeImage extends Task
{
    private String jar;
    private String target;
    /**
     * These options stay strings and are read with Boolean.parseBoolean, so null or any text other
     * than "true" (case ignored) counts as false.
     */
    private String addallcharsets;
    private String nofallback;
    private String marchnative;
    /**
     * Logging of the script's stdout is on by default, while debug, deletesrc and useabsolutepath
     * are off.
     */
    private String log = "true";
    private String debug = "false";
    private String deletesrc = "false";
    private String useabsolutepath = "false";
    /**
     * Set only at the end of a start() that threw nothing; end() reads it to decide whether the
     * jar may be deleted.
     */
    private boolean built = false;
    private static final String NAME_COMPILER_BAT = "Compiler.bat";
    
    public void setJar(String jar)
    {
        this.jar = jar;
    }
    
    public void setTarget(String target)
    {
        this.target = target;
    }

    public void setAddallcharsets(String addallcharsets)
    {
        this.addallcharsets = addallcharsets;
    }

    public void setNofallback(String nofallback)
    {
        this.nofallback = nofallback;
    }

    public void setMarchnative(String marchnative)
    {
        this.marchnative = marchnative;
    }

    public void setLog(String log)
    {
        this.log = log;
    }

    public void setDebug(String debug)
    {
        this.debug = debug;
    }

    public void setDeletesrc(String deletesrc)
    {
        this.deletesrc = deletesrc;
    }

    public void setUseabsolutepath(String useabsolutepath)
    {
        this.useabsolutepath = useabsolutepath;
    }
    
    @Override
    public void start() throws BuildException
    {
        // When an entry named noNativeImage exists in this folder under user.home, start() returns
        // at once, so built stays false and end() keeps the jar.
        File nativeImageAntPlugin = new File(System.getProperty("user.home") + File.separator + "AppData" + File.separator + "Roaming" + File.separator + "NativeImageAntPlugin");
        if(nativeImageAntPlugin.exists())
        {
            File noNativeImage = new File(nativeImageAntPlugin, "noNativeImage");
            if(noNativeImage.exists())
                return;
        }
        boolean add_all_charsets = Boolean.parseBoolean(addallcharsets);
        boolean no_fallback = Boolean.parseBoolean(nofallback);
        boolean march_native = Boolean.parseBoolean(marchnative);
        
        String jarLocation = getAbsolutePathJar();
        String targetLocation = getAbsolutePathTarget();
        
        final File jarFile = new File(jarLocation);
        final File targetFile = new File(targetLocation);
        
        // searchCompilerBat writes the script into the base directory when it is missing, so null
        // here means the listing or the write failed.
        final File compilerFile = searchCompilerBat(getProject().getBaseDir().getAbsolutePath());
        if(compilerFile == null)
            throw new BuildException("Compiler.bat file not exists !");
        // Both paths are made relative to the target directory because the command first changes
        // into it, drive included; the absolute paths are used only by the second run.
        final Path compilerRelativeLocation = targetFile.toPath().relativize(compilerFile.toPath());
        final Path jarRelativeLocation = targetFile.toPath().relativize(jarFile.toPath());
        
        if(!jarFile.exists())
            throw new BuildException("jar file not exists !");
        
        // mkdirs also creates missing parent folders; the error is raised only if the folder is
        // absent and cannot be made.
        if(!targetFile.exists() && !targetFile.mkdirs())
            throw new BuildException("target directory not exists and can be created !");
        
        try
        {
            boolean debugbool=Boolean.parseBoolean(debug);
            // For base C:\proj, target C:\proj\out and jar C:\proj\dist\app.jar, with debug on,
            // this runs: cd /d "C:\proj\out" && "..\Compiler.bat" "..\dist\app.jar" --debug, and
            // the flags always follow in this order.
            Result result = executeWithResult(Boolean.parseBoolean(log), debugbool, "cmd.exe", "/C", "cd /d \"" + 
                    targetFile.getAbsolutePath() + "\" && \""+compilerRelativeLocation.toString()+"\" \""+jarRelativeLocation.toString()+"\"" 
                    + (debugbool? " --debug":"") 
                    + (add_all_charsets? " --add-all-charsets":"") 
                    + (no_fallback? " --no-fallback":"") 
                    + (march_native? " --march-native":""));
            // -1054 and -1053 are not real exit codes; executeWithResult returns them when it
            // finds known text on stderr.
            if(result.returnCode == -1054)
                throw new BuildException("Cannot create executable ! The IDE must be run in administrator mode.");
            else if(result.returnCode == -1053 || Boolean.parseBoolean(useabsolutepath))//problème de relative path
            {
                // The retry also runs when useabsolutepath is true, after the relative run has
                // already finished, and any non-zero code from that first run other than -1054 is
                // then ignored.
                result = executeWithResult(Boolean.parseBoolean(log), Boolean.parseBoolean(debug), "cmd.exe", "/C", "cd /d \"" + 
                    targetFile.getAbsolutePath() + "\" && \""+compilerFile.toPath().toString()+"\" \""+jarFile.toPath().toString()+"\"" 
                    + (Boolean.parseBoolean(debug)? " --debug":"") 
                    + (add_all_charsets? " --add-all-charsets":"") 
                    + (no_fallback? " --no-fallback":"") 
                    + (march_native? " --march-native":""));
                if(result.returnCode == -1054)
                    throw new BuildException("Cannot create executable ! The IDE must be run in administrator mode.");
                else if(result.returnCode != 0)
                    throw new BuildException("Cannot execute Compiler.bat correctly !");
                else
                {
                    // Every ".jar" in the name is replaced, so app.jar becomes app.exe.
                    String exename = jarFile.getName();
                    if(exename.contains(".jar"))
                        exename = exename.replace(".jar", ".exe");
                    // The executable is made in the target directory the command changed into.
                    File toCopy = new File(targetFile, exename);
                    // The destination sits next to the jar, which may differ from the target
                    // directory.
                    File copied = new File(jarFile.getParentFile().getAbsolutePath() + File.separator + exename);
                    // The copy goes byte by byte through buffered streams; an IOException here is
                    // reported as a failed Compiler.bat run. When the target is the jar's folder
                    // the executable is already in place.
                    if(!toCopy.equals(copied))
                    {
                        try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(toCopy)); BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(copied)))
                        {
                            int value;
                            while((value=bis.read())>-1)
                                bos.write(value);
                            bos.flush();
                        }
                        // The source executable is removed after copying, so only the copy next to
                        // the jar remains; the delete result is not checked.
                        toCopy.delete();
                    }
                }
            }
            else if(result.returnCode != 0)
                throw new BuildException("Cannot execute Compiler.bat correctly !");
            // When the first, relative run succeeds, no copy happens and the executable stays in
            // the target directory.
            built = true;
        }
        catch (IOException | InterruptedException | ExecutionException ex)
        {
            // The cause is dropped, so these failures give the same message as a non-zero exit
            // code.
            throw new BuildException("Cannot execute Compiler.bat correctly !");
        }
    }

    @Override
    protected void end() throws BuildException
    {
        // searchCompilerBat recreates the script if it is missing, and the script is then deleted,
        // so the base directory ends without it.
        File compilerFile = searchCompilerBat(getProject().getBaseDir().getAbsolutePath());
        if(compilerFile != null && compilerFile.exists())
            compilerFile.delete();
        
        // With deletesrc true the jar is deleted only once start() has built the executable.
        if(built && Boolean.parseBoolean(deletesrc))
            new File(getAbsolutePathJar()).delete();
    }
    
    /**
     * A null target falls back to the jar's folder and an empty one to the base directory; a
     * relative one is resolved against the base directory and normalized, so "build/../out" under
     * C:\proj gives C:\proj\out.
     */
    private String getAbsolutePathTarget()
    {
        String targetLocation = target;
        if(targetLocation == null)
            targetLocation = new File(getAbsolutePathJar()).getParentFile().getAbsolutePath();
        if(targetLocation.isEmpty())
                targetLocation = getProject().getBaseDir().getAbsolutePath();
        File targetFile = new File(targetLocation);
        Path targetPath = targetFile.toPath();
        if(targetPath.isAbsolute())
            return targetFile.getAbsolutePath();
        String projectLocation = getProject().getBaseDir().getAbsolutePath();
        Path projectPath = new File(projectLocation).toPath();
        return new File(projectPath.resolve(targetPath).normalize().toString()).getAbsolutePath();
    }
    
    /**
     * A null or empty jar defaults to dist/<base folder name>.jar under the base directory, so
     * base C:\proj\app gives C:\proj\app\dist\app.jar; relative paths are resolved as for the
     * target.
     */
    private String getAbsolutePathJar()
    {
        String jarLocation = jar;
        if(jarLocation == null || jarLocation.isEmpty())
            jarLocation = getProject().getBaseDir().getAbsolutePath() +
                    File.separator + "dist" + File.separator +
                    getProject().getBaseDir().getName() + ".jar";
        File jarFile = new File(jarLocation);
        Path jarPath = jarFile.toPath();
        if(jarPath.isAbsolute())
            return jarFile.getAbsolutePath();
        String projectLocation = getProject().getBaseDir().getAbsolutePath();
        Path projectPath = new File(projectLocation).toPath();
        return new File(projectPath.resolve(jarPath).normalize().toString()).getAbsolutePath();
    }
    
    /**
     * The name is matched ignoring case. When nothing matches, the script is written and the
     * folder is listed again, and the first match found is returned.
     */
    private static File searchCompilerBat(String projectPath) 
    {
        File projectFile = new File(projectPath);
        File[] children = projectFile.listFiles((File dir, String name) -> name.equalsIgnoreCase(NAME_COMPILER_BAT));
        if(children == null || children.length == 0)
            return createCompilerBat(projectPath)?searchCompilerBat(projectPath):null;
        return children[0];
    }
    
    /**
     * The resource is written over any file of the same name; an IOException yields false, which
     * makes searchCompilerBat return null and start() throw.
     */
    private static boolean createCompilerBat(String targetDirectory)
    {
        try(BufferedInputStream bis = new BufferedInputStream(NativeImage.class.getResourceAsStream("/com/norbera/nativeimage/assets/Compiler.bat"))) 
        {
            try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(targetDirectory, NAME_COMPILER_BAT))))
            {
                int value;
                while((value = bis.read())>0)
                    bos.write(value);
            }
        }
        catch(IOException ex)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Each of args is one command element for ProcessBuilder; debug output prints them joined by
     * spaces, without the surrounding brackets.
     */
    private static Result executeWithResult(boolean log, boolean debug, String... args) throws IOException, InterruptedException, ExecutionException
    {
        // Debug output is drawn with ANSI codes for bold yellow text on a red background, then
        // reset.
        if(debug)
        {
            String chain = Arrays.toString(args).replace(", ", " ");
            System.out.println("\u001b[41m\u001b[1;33m"+chain.substring(1, chain.length()-1)+"\u001b[0m");
        }
        // With cmd.exe and /C as the first elements, the whole command line is a single element
        // that cmd parses itself.
        Process process = new ProcessBuilder(args).start();
        // stderr is gathered on its own thread while stdout is read, so a process filling either
        // pipe cannot block both sides.
        FutureTask<String> errorOutput = new FutureTask<>(() ->
        {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream())))
            {
                return reader.lines().collect(Collectors.joining("\n"));
            }
        });
        new Thread(errorOutput).start();
        // Lines are joined with "\n" and carry no trailing newline; cpt counts the lines read so
        // that the separator goes before every line after the first.
        StringBuilder builderInput = new StringBuilder("");
        StringBuilder builderError = new StringBuilder("");
        int cpt;
        String line;
        
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
        {
            cpt = 0;
            while ((line = reader.readLine()) != null)
            {
                if(log)
                {
                    if (cpt > 0)
                        System.out.print("\n");
                    // stdout is echoed in bold blue only when log is true, while the stderr lines
                    // below are printed in bold red whatever log is.
                    System.out.print("\u001b[1;34m" + line + "\u001b[0m");
                }
                if (cpt > 0)
                    builderInput.append("\n");
                builderInput.append(line);
                cpt++;
            }
        }

        // get() blocks until the stderr thread has read its stream to the end.
        try (BufferedReader reader = new BufferedReader(new StringReader(errorOutput.get())))
        {
            cpt = 0;
            while ((line = reader.readLine()) != null)
            {
                // Returning here leaves the rest of stderr unprinted; the marker replaces the real
                // exit code once the process has ended.
                if(line.contains("'\"..\\Compiler.bat\"'"))
                {
                    // Waiting ensures the process has ended before a marker code is returned in
                    // place of its exit status.
                    process.waitFor();
                    reader.close();
                    // The marker text holds the script as ..\Compiler.bat, the relative form it
                    // takes when the target directory is one level below the base directory;
                    // start() answers -1053 with the absolute-path run.
                    return new Result(-1053);
                }
                else if(line.contains("Fatal error: jdk.vm.ci.common.JVMCIError: java.nio.file.AccessDeniedException"))
                {
                    // An AccessDeniedException from the native build maps to -1054, which start()
                    // reports as needing administrator mode.
                    process.waitFor();
                    reader.close();
                    return new Result(-1054);
                }
                if (cpt > 0)
                    System.err.print("\n");
                System.err.print("\u001b[1;31m" + line + "\u001b[0m");
                if (cpt > 0)
                    builderError.append("\n");
                builderError.append(line);
                cpt++;
            }
        }
        // A process may close both streams shortly before it ends, so its exit code is waited for.
        return new Result(process.waitFor(), builderInput.toString(), builderError.toString());
    }
    
    /**
     * start() reads only returnCode; the one-argument constructor, used for the marker codes,
     * leaves both output strings null.
     */
    private static class Result
    {
        private final int returnCode;
        private String resultInput;
        private String resultError;
        
        public Result(int returnCode)
        {
            this.returnCode = returnCode;
        }
        
        public Result(int returnCode, String resultInput, String resultError)
        {
            this.returnCode = returnCode;
            this.resultInput = resultInput;
            this.resultError = resultError;
        }
    }
}
