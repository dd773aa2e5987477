/*
 * Declares operations on named elements: moving condition priorities, checking names and keywords,
 * testing and scanning conditional expressions, and keeping a history of state changes for each
 * element.
 */
package com.beltalio.spear.app.api;

import com.beltalio.spear.model.Condition;
import com.beltalio.spear.model.Element;
import com.beltalio.spear.model.StateChange;
import com.beltalio.spear.model.enums.ElementType;

import java.util.List;

public interface ElementsService
{
    public void moveAllConditionsPriorityUp( Long id );
    
    /**
     * Both single-condition priority moves declare a checked Exception, so every caller must
     * handle a failed move.
     */
    public void moveConditionPriorityUp( Condition condition ) throws Exception;

    public void moveConditionPriorityDown( Condition condition ) throws Exception;

    public Boolean checkNameExistence( String name );

    public Boolean isNameUsed( String name );

    public Boolean isNameUsedInCondition( String name, Condition condition );

    public Boolean isConditionUsed( Long id );

    public Boolean isCondition( String name );

    public String testConditionExpression( Condition condition );

    public List<String> getNamesUsedInConditionalExpression( String expression );

    /**
     * State history is addressed by an element id together with an ElementType, and each entry
     * carries a state and a description.
     */
    public void addStateChange( Long elementId, ElementType elementType, Boolean state, String description );

    public List<StateChange> getElementStateChanges( Long elementId, ElementType elementType );

    /**
     * Two variants of the last-state lookup exist with the same parameters; the Safe one is the
     * one the trigger analysis uses.
     */
    public Boolean getElementLastState( Long elementId, ElementType elementType );

    public Boolean getElementLastStateSafe( Long elementId, ElementType elementType );

    public Element getElementByName( String name );

    public void deleteElementStateChanges( Long elementId, ElementType elementType );

	public boolean isKeyword(String name);
}
