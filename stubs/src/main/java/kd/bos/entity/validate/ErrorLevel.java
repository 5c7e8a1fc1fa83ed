// Stand-in for the platform's message level of an operation check.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning, Info
}
