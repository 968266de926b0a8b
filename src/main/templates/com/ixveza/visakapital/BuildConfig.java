package com.ixveza.visakapital;

/**
 * Build values, written from the pom when the project builds.
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "${project.version}";
}
