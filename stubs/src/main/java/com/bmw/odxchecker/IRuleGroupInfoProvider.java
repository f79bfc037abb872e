// Stand-in for the checker program that loads the rules (not available here): the group a rule belongs to.
package com.bmw.odxchecker;

public interface IRuleGroupInfoProvider
{
    String getRuleGroupName();

    String getRuleGroupDescription(String lang);
}
