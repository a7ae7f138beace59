// Stand-in for the Spring Surf config class of this name that the JLAN server hands to a driver (not on any registry here): only what FileCenterDiskDriver uses.
package org.springframework.extensions.config;

/** A share's configuration as the server hands it to a driver. */
public class ConfigElement {
}
