// Stand-in for the Spring Surf class of this name, which JLAN hands to a driver.
package org.springframework.extensions.config;

public class ConfigElement {
}
