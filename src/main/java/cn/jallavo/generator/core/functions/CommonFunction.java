/*
 * Declares an empty public class that has no fields, methods or constructors.
 */
package cn.jallavo.generator.core.functions;

public class CommonFunction {}
