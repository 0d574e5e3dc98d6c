/*
 * Pins the library versions that GradlePlugin adds as compile dependencies.
 */
package pluginloader.gradle

const val kotlinVersion = "1.8.21"
const val kotlinSerializationVersion = "1.5.1"

const val pluVersion = "3.1.0"

const val defaultVelocityVersion = "3.1.1"
