/*
 * Works out the current true or false state of the stored triggers, schedulers and conditions.
 * Triggers are read from live switch and port data, mostly with hysteresis: a reading past the
 * activation threshold turns a trigger on, one past the deactivation threshold turns it off, and
 * anything between keeps the last recorded state. Schedulers are checked against the local clock.
 * Conditions are then evaluated in priority order as BeanShell expressions, with each trigger,
 * scheduler and earlier condition bound as a boolean variable under its name. Each public call
 * rereads the database and device data; nothing is cached between calls.
 */
package com.beltalio.spear.app.impl;

import bsh.EvalError;
import bsh.Interpreter;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.beltalio.spear.app.api.Analyzer;
import com.beltalio.spear.app.api.ElementsService;
import com.beltalio.spear.app.api.Logger;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.dao.helpers.DatabaseQueryDetails;
import com.beltalio.spear.deviceinfoprovider.api.DeviceInfoProvider;
import com.beltalio.spear.deviceinfoprovider.model.PortInfo;
import com.beltalio.spear.deviceinfoprovider.model.SwitchInfo;
import com.beltalio.spear.model.Condition;
import com.beltalio.spear.model.Scheduler;
import com.beltalio.spear.model.Trigger;
import com.beltalio.spear.model.enums.ElementType;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AnalyzerImpl implements Analyzer
{
    /**
     * Supplies the last recorded state used when a threshold trigger sits between its deactivation
     * and activation values.
     */
    @Autowired
    private ElementsService elementsService;
    
    /**
     * Gives the live switch and port readings: link status, load and the traffic speeds.
     */
    @Autowired
    private DeviceInfoProvider deviceInfoProvider;
    
    /**
     * Source of the triggers, schedulers and conditions to analyze, loaded afresh on every call.
     */
    @Autowired
    private DatabaseService databaseService;
    
    /**
     * Receives one error line for each trigger or condition that cannot be analyzed; analysis then
     * continues with the next item.
     */
    @Autowired
    private Logger logger;

    /**
     *
     * Returns analyzed triggers list. Every trigger represents certain
     * switch/port setting (example A trigger: LINK DOWN for switch with dpid x
     * and port y)
     *
     * @return analyzed triggers list
     */
    @Override
    public HashMap<Trigger, Boolean> getAnalyzedTriggers() 
    {
        // The result is copied into a fresh map, so each call returns a new map that the caller
        // may change without affecting later results.
        HashMap<Trigger, Boolean> analyzedTriggers = new HashMap<>();
        analyzedTriggers.putAll(analyzeSwitchPortTriggers());
        return analyzedTriggers;
    }
    
    @Override
    public HashMap<Scheduler, Boolean> getAnalyzedSchedulers()
    {
        // Copied into a new map in the same way as the triggers, so the caller owns the result.
        HashMap<Scheduler, Boolean> analyzedSchedulers = new HashMap<>();
        analyzedSchedulers.putAll( analyzeSchedulers() );
        return analyzedSchedulers;
    }

    /**
     * Returns analyzed conditions list
     */
    @Override
    public HashMap<Condition, Boolean> getAnalyzedConditions() 
    {
        // Fills up as conditions are evaluated, so later conditions can read the results of
        // earlier ones by name; a condition whose expression fails or does not yield a Boolean
        // gets no entry.
        HashMap<Condition, Boolean> analyzedConditionsList = new HashMap<>();
        // Both inputs are computed fresh here, reading the device data and the clock at this
        // moment.
        HashMap<Trigger, Boolean> analyzedTriggersList = getAnalyzedTriggers();
        HashMap<Scheduler, Boolean> analyzedSchedulersList = getAnalyzedSchedulers();
        
        // One interpreter serves all conditions, so a variable set for one condition stays bound
        // while the next one is evaluated.
        Interpreter interpreter = new Interpreter();
        
        DatabaseQueryDetails dqd = new DatabaseQueryDetails();
        // Ascending priority fixes the evaluation order and therefore what a condition can refer
        // to: with A at priority 1 as "t1 && s1" and B at priority 2 as "A || t2", B sees A's
        // result but A cannot see B's.
        dqd.addOrder( "priority asc" );
        List<Condition> conditions = databaseService.search( Condition.class, dqd );
        
        for (Condition condition : conditions)
        {
            try 
            {
                // Names are bound as plain Boolean variables that expressions read directly;
                // triggers are set first, then schedulers, then conditions, so if names clash the
                // binding set last wins.
                for (Map.Entry<Trigger, Boolean> analyzedTrigger : analyzedTriggersList.entrySet()) 
                {
                    interpreter.set(analyzedTrigger.getKey().getName(), analyzedTrigger.getValue());
                }
                
                for (Map.Entry<Scheduler, Boolean> analyzedScheduler : analyzedSchedulersList.entrySet()) 
                {
                    interpreter.set(analyzedScheduler.getKey().getName(), analyzedScheduler.getValue());
                }
                
                for (Map.Entry<Condition, Boolean> analyzedCondition : analyzedConditionsList.entrySet()) 
                {
                    interpreter.set(analyzedCondition.getKey().getName(), analyzedCondition.getValue());
                }
                
                // eval runs the stored text as BeanShell source; parse and evaluation failures
                // surface as EvalError, which is caught below.
                Object o = interpreter.eval(condition.getExpression());
                // Only a Boolean result is stored; any other result, such as a number, is logged
                // and the condition stays out of the map.
                if (Boolean.class.isInstance(o)) 
                {
                    Boolean conditionState = (Boolean) o;
                    analyzedConditionsList.put(condition,conditionState);
                } 
                else 
                {
                    logger.error("Condition(" + condition.getName() + "): Result of conditional expression is not boolean");
                }
            } 
            catch (EvalError e) 
            {
                // The error is logged and the loop goes on, so one bad expression does not stop
                // the remaining conditions.
                logger.error("Condition(" + condition.getName() + "): Error occured when trying to parse conditional expression");
            }
        }
        
        return analyzedConditionsList;
    }

    /**
     * Return analyzed switch ports triggers. Every trigger represents certain
     * switch/port setting (example 1: LINK DOWN for switch with dpid x and port
     * y, example 2: high traffic for switch with dpid x and port y).
     *
     * @return analzyed switch port triggers
     */
    private HashMap<Trigger, Boolean> analyzeSwitchPortTriggers() 
    {
        // Maps each trigger that can be read to its state; a trigger whose switch or port is
        // missing, or whose type has no case below, gets no entry.
        HashMap<Trigger, Boolean> analyzedTriggers = new HashMap<>();
        List<Trigger> triggersList = databaseService.getAll(Trigger.class);

        for (Trigger trigger : triggersList) {
            // Get port info
            DataPathId switchDpid = DataPathId.valueOf(trigger.getSwitchEntity().getDpid());
            // A null from the provider means the switch is not currently known; the trigger is
            // logged and skipped.
            SwitchInfo si = deviceInfoProvider.getSwitchInfo(switchDpid);
            if (si == null) {
                logger.error("Error occured when analyzing trigger(" + trigger.getName() + "): Switch doesn't exist");
                continue;
            }
            // The stored port number is converted to a BigPortNumber for the port lookup on this
            // switch.
            BigPortNumber portNumber = BigPortNumber.valueOf(trigger.getPortNumber());
            PortInfo pi = si.getPortInfo(portNumber);
            // Multiplier of 10^9 for the speed trigger types; Math.pow(10, 9) is exactly
            // representable as a double, so this BigDecimal is exactly 1000000000.
            BigDecimal gigaMultiplicand = new BigDecimal(Math.pow(10, 9));
            if (pi == null) {
                logger.error("Error occured when analyzing trigger(" + trigger.getName() + "): Port doesn't exist");
                continue;
            }

            // Threshold cases use BigDecimal.compareTo, which returns -1, 0 or 1, so a reading
            // equal to a threshold never passes that threshold's test and falls through to the
            // next branch.
            switch (trigger.getSwitchPortTriggerType()) {
                case LOAD_ABOVE:
                    // With activation 80 and deactivation 60, load 85 gives true, load 50 gives
                    // false and load 70 keeps the last recorded state, so swings between 60 and 80
                    // do not toggle the trigger; the activation test comes first, so if the
                    // thresholds overlap, activation wins.
                    if (trigger.getSwitchPortTriggerActivationValue().compareTo(new BigDecimal(pi.getLoad())) == -1)
                    {
                        // activation value < load
                        // set true
                        analyzedTriggers.put(trigger, true);
                    } 
                    else if (trigger.getSwitchPortTriggerDeactivationValue().compareTo(new BigDecimal(pi.getLoad())) == 1) 
                    {
                        // deactivation value > load
                        // set false
                        analyzedTriggers.put(trigger, false);
                    } 
                    else 
                    {
                        // switch not in activation zone => set last activation
                        // zone state
                        analyzedTriggers.put(trigger, elementsService.getElementLastStateSafe(trigger.getId(), ElementType.TRIGGER));
                    }
                    break;
                // Mirror of LOAD_ABOVE: with activation 20 and deactivation 40, load 10 gives
                // true, load 50 gives false and load 30 keeps the last recorded state.
                case LOAD_BELOW:
                    if (trigger.getSwitchPortTriggerActivationValue().compareTo(new BigDecimal(pi.getLoad())) == 1)
                    {
                        // activation value > load
                        // set true
                        analyzedTriggers.put(trigger, true);
                    } 
                    else if (trigger.getSwitchPortTriggerDeactivationValue().compareTo(new BigDecimal(pi.getLoad())) == -1)
                    {
                        // deactivation value < load
                        // set false
                        analyzedTriggers.put(trigger, false);
                    } 
                    else 
                    {
                        // switch not in activation zone => set last activation
                        // zone state
                        analyzedTriggers.put(trigger, elementsService.getElementLastStateSafe(trigger.getId(), ElementType.TRIGGER));
                    }
                    break;
                // Link triggers have no hysteresis: the state follows the port's current link
                // status directly.
                case LINK_DOWN:
                    if (pi.isLinkUp()) {
                        // link is up
                        // set false
                        analyzedTriggers.put(trigger, false);
                    } 
                    else 
                    {
                        // link is down
                        // set true
                        analyzedTriggers.put(trigger, true);
                    }
                    break;
                // Same reading as LINK_DOWN with the result inverted.
                case LINK_UP:
                    if (pi.isLinkUp()) 
                    {
                        // link is up
                        // set true
                        analyzedTriggers.put(trigger, true);
                    } 
                    else 
                    {
                        // link is down
                        // set false
                        analyzedTriggers.put(trigger, false);
                    }
                    break;
                // Thresholds are scaled by 10^9 before being compared with the long value of the
                // download speed: activation 1.5 becomes 1500000000, so a speed of 1600000000
                // gives true; longValue drops any fractional part of the speed reading.
                case DOWNLOAD_ABOVE:
                    if (trigger.getSwitchPortTriggerActivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(pi.getDownloadSpeed().longValue())) == -1) 
                    {
                        // activation value < download
                        // set true
                        analyzedTriggers.put(trigger, true);
                    } 
                    else if (trigger.getSwitchPortTriggerDeactivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(pi.getDownloadSpeed().longValue())) == 1) 
                    {
                        // deactivation value > download
                        // set false
                        analyzedTriggers.put(trigger, false);
                    } 
                    else 
                    {
                        // switch not in activation zone => set last activation
                        // zone state
                        analyzedTriggers.put(trigger, elementsService.getElementLastStateSafe(trigger.getId(), ElementType.TRIGGER));
                    }
                    break;
                // Below variant: true once the scaled activation value exceeds the download speed,
                // false once the speed exceeds the scaled deactivation value, otherwise the last
                // state.
                case DOWNLOAD_BELOW:
                    if (trigger.getSwitchPortTriggerActivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(pi.getDownloadSpeed().longValue())) == 1) 
                    {
                        // activation value > download
                        // set true
                        analyzedTriggers.put(trigger, true);
                    } 
                    else if (trigger.getSwitchPortTriggerDeactivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(pi.getDownloadSpeed().longValue())) == -1) 
                    {
                        // deactivation value < download
                        // set false
                        analyzedTriggers.put(trigger, false);
                    } 
                    else 
                    {
                        // switch not in activation zone => set last activation
                        // zone state
                        analyzedTriggers.put(trigger, elementsService.getElementLastStateSafe(trigger.getId(), ElementType.TRIGGER));
                    }
                    break;
                // Same scaled above logic as DOWNLOAD_ABOVE, reading the transfer speed instead.
                case TRANSFER_ABOVE:
                    if (trigger.getSwitchPortTriggerActivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(pi.getTransferSpeed().longValue())) == -1) 
                    {
                        // activation value < transfer
                        // set true
                        analyzedTriggers.put(trigger, true);
                    } 
                    else if (trigger.getSwitchPortTriggerDeactivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(pi.getTransferSpeed().longValue())) == 1) 
                    {
                        // deactivation value > transfer
                        // set false
                        analyzedTriggers.put(trigger, false);
                    } 
                    else 
                    {
                        // switch not in activation zone => set last activation
                        // zone state
                        analyzedTriggers.put(trigger, elementsService.getElementLastStateSafe(trigger.getId(), ElementType.TRIGGER));
                    }
                    break;
                // Scaled below logic applied to the transfer speed.
                case TRANSFER_BELOW:
                    if (trigger.getSwitchPortTriggerActivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(pi.getTransferSpeed().longValue())) == 1) 
                    {
                        // activation value > transfer
                        // set true
                        analyzedTriggers.put(trigger, true);
                    } 
                    else if (trigger.getSwitchPortTriggerDeactivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(pi.getTransferSpeed().longValue())) == -1) 
                    {
                        // deactivation value < transfer
                        // set false
                        analyzedTriggers.put(trigger, false);
                    } 
                    else {
                        // switch not in activation zone => set last activation
                        // zone state
                        analyzedTriggers.put(trigger, elementsService.getElementLastStateSafe(trigger.getId(), ElementType.TRIGGER));
                    }
                    break;
                // Scaled above logic applied to the upload speed.
                case UPLOAD_ABOVE:
                    if (trigger.getSwitchPortTriggerActivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(pi.getUploadSpeed().longValue())) == -1) 
                    {
                        // activation value < upload
                        // set true
                        analyzedTriggers.put(trigger, true);
                    } 
                    else if ( trigger.getSwitchPortTriggerDeactivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(pi.getUploadSpeed().longValue())) == 1) 
                    {
                        // deactivation value > upload
                        // set false
                        analyzedTriggers.put(trigger, false);
                    } 
                    else 
                    {
                        // switch not in activation zone => set last activation
                        // zone state
                        analyzedTriggers.put(trigger, elementsService.getElementLastStateSafe(trigger.getId(), ElementType.TRIGGER));
                    }
                    break;
                // Scaled below logic applied to the upload speed.
                case UPLOAD_BELOW:
                    if (trigger.getSwitchPortTriggerActivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(pi.getUploadSpeed().longValue())) == 1)
                    {
                        // activation value > upload
                        // set true
                        analyzedTriggers.put(trigger, true);
                    } 
                    else if (trigger.getSwitchPortTriggerDeactivationValue().multiply(gigaMultiplicand).compareTo(new BigDecimal(pi.getUploadSpeed().longValue())) == -1) 
                    {
                        // deactivation value < upload
                        // set false
                        analyzedTriggers.put(trigger, false);
                    } 
                    else 
                    {
                        // switch not in activation zone => set last activation
                        // zone state
                        analyzedTriggers.put(trigger, elementsService.getElementLastStateSafe(trigger.getId(), ElementType.TRIGGER));
                    }
                    break;
            }
        }

        return analyzedTriggers;
    }
    
    private HashMap<Scheduler, Boolean> analyzeSchedulers() 
    {
        HashMap<Scheduler, Boolean> analyzedSchedulers = new HashMap<>();
        
        // Every stored scheduler gets an entry, unlike triggers, because analyzeScheduler returns
        // a value on every path.
        List<Scheduler> schedulersList = databaseService.getAll(Scheduler.class);

        for (Scheduler s : schedulersList) 
        {
            // Analyze scheduler state
            Boolean result = analyzeScheduler(s);
            analyzedSchedulers.put(s, result);
        }
        
        return analyzedSchedulers;
    }
    
    /**
     * A date-based scheduler is active only inside its time window on a matching day; any other
     * type counts as active at all times.
     */
    private Boolean analyzeScheduler( Scheduler s )
    {
        switch (s.getType()) 
        {
            case DAY_OF_WEEK:
                // The hour window is checked only when the scheduler reports that the current day
                // matches.
                if(s.hasCurrentDay())
                {
                    if (isCurrentHourBetweenSchedulerHours(s))
                    {
                        return true;
                    }
                }   break;
            case DAY_OF_MONTH:
                Integer day = s.getDayOfMonth();
                // Compares with today's day of month in the default time zone: a scheduler for day
                // 15 with hours 08:00 to 17:30 is active at 09:05 on the 15th and inactive on the
                // 16th.
                Calendar cal = Calendar.getInstance();
                Integer currDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                if(day.equals(currDayOfMonth))
                {
                    if(isCurrentHourBetweenSchedulerHours(s))
                    {
                        return true;
                    }
                }   break;
            default:
                // Other scheduler types are always active
                return true;
        }
        
        // Reached when a date-based scheduler is outside its day or its hours.
        return false;
    }
    
    /**
     * Compares times of day only: all three values are parsed from hour:minute text, so they share
     * the same date and differ only by clock time.
     */
    private Boolean isCurrentHourBetweenSchedulerHours(Scheduler scheduler)
    {
        Calendar now = Calendar.getInstance();

        int hour = now.get(Calendar.HOUR_OF_DAY); // Get hour in 24 hour format
        int minute = now.get(Calendar.MINUTE);

        // Minutes are not zero-padded, so 9:05 is built as "9:5"; SimpleDateFormat still reads it
        // as 09:05 because pattern width is ignored when parsing numbers split by a separator.
        Date currHour = parseHour(hour + ":" + minute);
        Date fromHour = parseHour(scheduler.getFromHour());
        Date toHour = parseHour(scheduler.getToHour());

        // Both bounds are inclusive, so with 08:00 to 17:30 both 08:00 and 17:30 count as inside;
        // a time can fall inside only when the from time is not later than the to time.
        return (fromHour.before(currHour) || fromHour.equals(currHour)) && (toHour.after(currHour) || toHour.equals(currHour));
    }
    
    /**
     * Parses hour:minute text into a Date on the epoch day; seconds are not read.
     */
    private Date parseHour(String hour)
    {
        String inputFormat = "HH:mm";

        // A new formatter is made on each call, with a fixed US locale so that parsing does not
        // change with the platform locale.
        SimpleDateFormat inputParser = new SimpleDateFormat(inputFormat, Locale.US);

        try
        {
            return inputParser.parse(hour);
        }
        catch(ParseException e)
        {
            // Unparseable text yields the epoch instant instead of an exception, so a malformed
            // scheduler hour still produces a comparison result.
            return new Date(0);
        }
    }
}
