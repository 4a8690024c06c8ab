@echo off
rem Builds "<jar name>.exe" in the current folder with GraalVM's native-image, found on PATH.
rem Usage: Compiler.bat "<jar>" [--debug] [--add-all-charsets] [--no-fallback] [--march-native]
setlocal
set "JAR=%~1"
set "OPTIONS="
set "DEBUG="
:next
shift
if "%~1"=="" goto run
if "%~1"=="--debug" set "DEBUG=1"
if "%~1"=="--add-all-charsets" set "OPTIONS=%OPTIONS% -H:+AddAllCharsets"
if "%~1"=="--no-fallback" set "OPTIONS=%OPTIONS% --no-fallback"
if "%~1"=="--march-native" set "OPTIONS=%OPTIONS% -march=native"
goto next
:run
if defined DEBUG echo native-image%OPTIONS% -jar "%JAR%"
call native-image%OPTIONS% -jar "%JAR%"
exit /b %ERRORLEVEL%
