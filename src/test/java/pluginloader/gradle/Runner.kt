package pluginloader.gradle

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

// The start: no gradle command runs here, so Gradle's ProjectBuilder plays the host.
// Usage: DIR TASK... builds the Project at DIR, applies DIR/build.gradle and runs the named tasks' actions.

fun project(dir: File): Project = ProjectBuilder.builder()
    .withProjectDir(dir)
    .withName(dir.name)
    .withGradleUserHomeDir(File("target/gradle-home").absoluteFile)
    .build()

fun Project.run(name: String) {
    val task = tasks.getByName(name)
    // Actions are called directly, without dependencies or Gradle's own output setup, so output
    // folders are made here.
    task.outputs.files.forEach { it.parentFile.mkdirs() }
    println("> Task :$name")
    task.actions.forEach { it.execute(task) }
}

fun main(args: Array<String>) {
    try {
        val project = project(File(args[0]).absoluteFile)
        // The path is resolved against the project directory.
        project.apply(mapOf("from" to "build.gradle"))
        args.drop(1).forEach { project.run(it) }
    } catch (e: Throwable) {
        e.printStackTrace()
        // Any failure ends the process with status 1.
        exitProcess(1)
    }
    // ProjectBuilder leaves threads running
    exitProcess(0)
}
