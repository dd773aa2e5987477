/*
 * Declares how actions are run: execute takes the currently active actions, and there are
 * single-action activate, deactivate and restart calls plus internal variants for type-specific
 * work.
 */
package com.beltalio.spear.app.api;

import com.beltalio.spear.model.Action;

import java.util.List;

public interface ActionsExecutor
{
    public void execute( List<Action> activeActions );
    
    public void activateAction( Action action );
    
    public void deactivateAction( Action action );
    
    public void restartAction( Action newAction, Action oldAction );
    
    public void activateActionInternal( Action action );
    
    public void deactivateActionInternal( Action action );
}
