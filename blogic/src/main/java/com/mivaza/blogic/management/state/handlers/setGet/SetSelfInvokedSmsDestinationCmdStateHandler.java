/*
 * Before a self-invoked SMS destination command is sent, this handler reads a comma-separated list
 * of command ids from the LMS properties service. It folds the list into a bitmask and adds the
 * mask to the job as its destination-mask argument, then runs the generic SPS preparation. Each
 * known id owns one bit in a fixed static map, and unknown ids are logged and skipped.
 */
package com.mivaza.blogic.management.state.handlers.setGet;

import com.mivaza.blogic.common.LMSPropertiesService;
import com.mivaza.blogic.management.state.StateHandlingResponse;
import com.mivaza.blogic.management.state.handlers.GenericSpsCmdStateHandler;
import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SetSelfInvokedSmsDestinationCmdStateHandler")
@Scope("prototype")
public class SetSelfInvokedSmsDestinationCmdStateHandler extends GenericSpsCmdStateHandler {

    private static final Logger logger = LoggerFactory.getLogger(SetSelfInvokedSmsDestinationCmdStateHandler.class);

    /**
     * Property key whose value is the comma-separated id list, for example "503,903".
     */
    private static final String SET_SELF_INVOKED_SMS_DESTINATION_CMD_LIST = "set.self.invoke.messages.ids";

    /**
     * Each id maps to a single bit written in binary and parsed with radix 2: 503 is bit 0 (1),
     * 902 is bit 1 (2), and so on up to G90 at bit 6 (64). All seven ids together give 127, which
     * fits in a short.
     */
    private static final Map<String, Short> cCommandBitMaskMap = new HashMap<String, Short>() {
        {
            put("503",Short.parseShort("1",2));
            put("902",Short.parseShort("10",2));
            put("903",Short.parseShort("100",2));
            put("904",Short.parseShort("1000",2));
            put("905",Short.parseShort("10000",2));
            put("906",Short.parseShort("100000",2));
            put("G90",Short.parseShort("1000000",2));
        }
    };

    @Autowired
    private LMSPropertiesService lmsPropertiesService;

    @Override
    public StateHandlingResponse handlePreparing(StateEvent e) {
        Job job = e.getTargetJob();
        String cCommandsList = lmsPropertiesService.getProperty(SET_SELF_INVOKED_SMS_DESTINATION_CMD_LIST).getValue();
        // Entries must match the map keys exactly, because split does no trimming around the
        // commas.
        short cCommandsBitmask = getCCommandsBitmask(cCommandsList.split(","));
        logger.debug("set of the c-commands["+cCommandsList+"] result bitmask:{}",cCommandsBitmask);
        // The mask is stored as a decimal string, for example "5" for the list "503,903".
        job.addArgument(CommandArgsOptions.SetSelfInvokedSMSDestPayload.DESTINATION_MASK.getKey(), Short.toString(cCommandsBitmask));

        // The argument is already on the job when the generic preparation runs.
        return super.handlePreparing(e);
    }

    /**
     * ORs together the bits of the known ids. Duplicates change nothing, and an empty or
     * all-unknown list yields 0. Example: {"503","903","X"} gives 1 | 4 = 5, with X logged as an
     * error.
     */
    private static short getCCommandsBitmask(String[] cCommands) {
        short bitmask = 0;
        for (int i=0;i < cCommands.length; i++) {
            String cCommand = cCommands[i];

            Short commandBit = cCommandBitMaskMap.get(cCommand);
            if (commandBit == null) {
                logger.error("C-command:{} was not found",cCommand);
            } else {
                bitmask |= commandBit;
            }

        }
        return  bitmask;
    }
}
