// Stand-in for the checker program that loads the rules (not available here): a rule run on ODX 2.0.1 data.
package com.bmw.odxchecker.checker201;

import odx201.ODX;

public interface IRuleExecutor
{
    void execute(ODX odx, IOdxDataStorage storage, IMessageQueue mq, String lang);
}
