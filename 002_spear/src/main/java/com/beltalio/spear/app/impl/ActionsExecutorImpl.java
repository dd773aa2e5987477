/*
 * Turns changes in the set of active actions into side effects: a sent mail, or an OpenFlow flow
 * installed on or removed from a switch. execute compares each stored action's presence in the
 * given list with its last recorded state and starts an activation or deactivation only when the
 * two differ. Each activation, deactivation or restart runs in its own new thread through
 * ActionRunnable, which is handed this executor, so these calls return at once. The type-specific
 * work sits in activateActionInternal and deactivateActionInternal, where send failures are logged
 * rather than thrown.
 */
package com.beltalio.spear.app.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchFactory;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.beltalio.spear.app.api.ActionsExecutor;
import com.beltalio.spear.app.api.ElementsService;
import com.beltalio.spear.app.api.Logger;
import com.beltalio.spear.app.api.MailService;
import com.beltalio.spear.app.runnable.ActionRunnable;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.model.Action;
import com.beltalio.spear.model.enums.ActionRunType;
import com.beltalio.spear.model.enums.ElementType;

import java.util.List;
import java.util.Random;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActionsExecutorImpl implements ActionsExecutor
{
    @Autowired
    private Logger logger;
    
    @Autowired
    private DatabaseService dbService;
    
    @Autowired
    private ElementsService elementsService;
    
    /**
     * Sends the built flow mods to switches; a send failure surfaces as an exception that the flow
     * methods below catch and log.
     */
    @Autowired
    private ControllerService controllerService;
    
    @Autowired
    private MailService mailService;
    
    @Override
    public void execute(List<Action> activeActions)
    {
        // All stored actions are visited, not only the active ones, so an action missing from
        // activeActions whose last state is on gets deactivated.
        for( Action action : dbService.getAll( Action.class ) )
        {
            // contains relies on Action equality to match entries of the given list with the rows
            // loaded from the database.
            Boolean currentState = activeActions.contains( action );
            Boolean lastState = elementsService.getElementLastState( action.getId(), ElementType.ACTION );
            
            // Only a change starts work: an action recorded as active and still in the list is
            // left alone, and so is one that stays inactive.
            Boolean execute = currentState != lastState;
            
            if( execute && currentState )
            {
                activateAction( action );
            }
            else if( execute && !currentState )
            {
                deactivateAction( action );
            }
        }
    }

    @Override
    public void activateAction(Action action)
    {
        // A new thread per call, so the caller returns immediately; the runnable receives this
        // executor along with the run type.
        Runnable actionActivationRunnable = new ActionRunnable( action, ActionRunType.ACTIVATION, this );
        Thread actionActivationThread = new Thread( actionActivationRunnable );
        
        actionActivationThread.start();
    }
    
    @Override
    public void deactivateAction(Action action)
    {
        Runnable actionActivationRunnable = new ActionRunnable( action, ActionRunType.DEACTIVATION, this );
        Thread actionDeactivationThread = new Thread( actionActivationRunnable );
        
        actionDeactivationThread.start();
    }
    
    @Override
    public void restartAction(Action newAction, Action oldAction)
    {
        // Restart carries both the new and the old action into a single runnable.
        Runnable actionActivationRunnable = new ActionRunnable( newAction, oldAction, ActionRunType.RESTART, this );
        Thread actionDeactivationThread = new Thread( actionActivationRunnable );
        
        actionDeactivationThread.start();
    }

    @Override
    public void activateActionInternal(Action action)
    {
        // Only SEND_MAIL and ADD_FLOW have activation work; any other type passes through with no
        // effect.
        switch ( action.getType() )
        {
            case SEND_MAIL:
                activateSendMailAction( action );
                break;
            case ADD_FLOW:
                activateSendFlowModAction( action );
                break;
        }
    }

    @Override
    public void deactivateActionInternal(Action action)
    {
        // Only ADD_FLOW has an undo step; deactivating a mail action or any other type does
        // nothing.
        switch ( action.getType() )
        {
            case ADD_FLOW:
                deactivateSendFlowModAction( action );
                break;
        }
    }
    
    private void activateSendMailAction( Action sendMailAction )
    {
        // A non-null result is read as an error text; the failure is logged and the mail is not
        // retried.
        String result = mailService.sendMail( sendMailAction.getRecipient(), sendMailAction.getSubject(), sendMailAction.getContent() );
        if( result != null )
        {
            logger.error( String.format( "Can not execute action(%s): %s", sendMailAction.getName(), result ) );
        }
    }
    
    private void activateSendFlowModAction( Action sendFlowModAction )
    {
        // A random offset in the range 0 to 99999998 is added to a fixed base, giving the cookie
        // that later identifies this action's flows for removal.
        Random randomGenerator = new Random();
        int randomInt = randomGenerator.nextInt(99999999);
        long cookie = randomInt + 1261289370640449536L;
        
        // Reloads the action from the database and saves the new cookie there before the flow mod
        // is built, so the cookie is stored even if sending then fails; the message is built from
        // this reloaded copy, not from the argument.
        Action action = dbService.get( Action.class, sendFlowModAction.getId() );
        action.setCookie( cookie );
        dbService.update( action );
        
        OfmMutableFlowMod mutableMessage = action.getOfmFlowMod();
        // A fresh transaction id is assigned before the message is frozen into its immutable form
        // for sending.
        MessageFactory.assignXid( mutableMessage );
        
        OfmFlowMod message = (OfmFlowMod) mutableMessage.toImmutable();
        DataPathId switchDpid = DataPathId.valueOf( action.getSwitchEntity().getDpid() );
        try 
        {
            controllerService.sendFlowMod( message, switchDpid );
        } 
        catch ( Exception e )
        {
            logger.error( "Can not execute action(" + action.getName() + "): " + e.getMessage() );
        }
    }
    
    private void deactivateSendFlowModAction( Action sendFlowModAction )
    {
        OfmMutableFlowMod mutableMessage = sendFlowModAction.getOfmFlowMod();
        
        // The removal is built as an OpenFlow 1.3 FLOW_MOD with the DELETE command.
        OfmMutableFlowMod removeFlowMessage = (OfmMutableFlowMod) MessageFactory.create( ProtocolVersion.V_1_3, MessageType.FLOW_MOD, FlowModCommand.DELETE );
        // Table ALL with an empty match selects flows in every table whose cookie agrees with the
        // action's cookie on the masked bits; mask 0x000000FFFFFFFFFF compares only the low 40
        // bits.
        removeFlowMessage
            .tableId( TableId.ALL )
            .cookie( mutableMessage.getCookie() )
            .cookieMask( 0X000000FFFFFFFFFFL )
            .match( (Match) MatchFactory.createMatch( ProtocolVersion.V_1_3 ).toImmutable() );
        
        // The target switch comes from the passed action itself, not from a database reload as on
        // activation.
        DataPathId switchDpid = DataPathId.valueOf( sendFlowModAction.getSwitchEntity().getDpid() );
        try 
        {
            controllerService.sendFlowMod( (OfmFlowMod) removeFlowMessage.toImmutable(), switchDpid );
        } 
        catch ( Exception e )
        {
            logger.error( "Can not remove flow for action(" + sendFlowModAction.getName() + "): " + e.getMessage() );
        }
    }
}
