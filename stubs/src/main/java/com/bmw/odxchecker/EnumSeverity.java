// Stand-in for the checker program that loads the rules (not available here): the severity of a message.
package com.bmw.odxchecker;

public enum EnumSeverity
{
    ERROR
}
