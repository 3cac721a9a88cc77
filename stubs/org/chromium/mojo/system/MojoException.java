// Stand-in for Mojo's MojoException, the error that a broken pipe reports.
package org.chromium.mojo.system;

public class MojoException extends RuntimeException {}
