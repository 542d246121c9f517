package com.mivaza.blogic.management.state;

import com.mivaza.blogic.management.state.executors.StateEventHandlerWrapper;

import java.util.HashMap;

/**
 * Maps executor keys to their state event handlers.
 */
public class ExecutorsRepository extends HashMap<ExecutorKey, StateEventHandlerWrapper> {

}
