// Stand-in for the checker program that loads the rules (not available here): what the checker asks of every rule.
package com.bmw.odxchecker;

public interface ICheckRule
{
    boolean init();

    String getDescription(String lang);

    EnumSeverity getLevel();
}
