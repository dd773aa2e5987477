package com.hp.of.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.ActOutput;
import com.hp.of.lib.instr.ActSetField;
import com.hp.of.lib.instr.ActionFactory;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.instr.InstrApplyActions;
import com.hp.of.lib.instr.InstrMutableAction;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.instr.InstructionFactory;
import com.hp.of.lib.instr.InstructionType;
import com.hp.of.lib.match.FieldFactory;
import com.hp.of.lib.match.MatchFactory;
import com.hp.of.lib.match.MatchField;
import com.hp.of.lib.match.MfbEthDst;
import com.hp.of.lib.match.MutableMatch;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** Flow-mods built the same way hold equal parts, as FlowsSynchronizer needs when it compares read-back flows. */
public class FlowModelTest {
    private static final ProtocolVersion PV = ProtocolVersion.V_1_3;

    private static OfmFlowMod flowMod(int udpDst, String newDst) {
        MutableMatch match = MatchFactory.createMatch(PV)
                .addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IN_PORT, BigPortNumber.bpn(3)))
                .addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4))
                .addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IPV4_DST, IpAddress.ip("10.0.0.0"), IpAddress.ip("255.0.0.0")))
                .addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.IP_PROTO, IpProtocol.UDP))
                .addField(FieldFactory.createBasicField(PV, OxmBasicFieldType.UDP_DST, PortNumber.valueOf(udpDst)));
        InstrMutableAction apply = InstructionFactory.createMutableInstruction(PV, InstructionType.APPLY_ACTIONS)
                .addAction(ActionFactory.createAction(PV, ActionType.OUTPUT, BigPortNumber.bpn(7)))
                .addAction(ActionFactory.createAction(PV, ActionType.SET_FIELD,
                        FieldFactory.createBasicField(PV, OxmBasicFieldType.ETH_DST, MacAddress.mac(newDst))));
        OfmMutableFlowMod mod = (OfmMutableFlowMod) MessageFactory.create(PV, MessageType.FLOW_MOD, FlowModCommand.ADD);
        mod.tableId(TableId.valueOf(100)).priority(3000).cookie(0x1234000000000005L).match(match.toImmutable())
                .addInstruction(apply.toImmutable())
                .addInstruction(InstructionFactory.createInstruction(PV, InstructionType.GOTO_TABLE, TableId.valueOf(200)));
        MessageFactory.assignXid(mod);
        MessageFactory.assignXid(mod);
        return (OfmFlowMod) mod.toImmutable();
    }

    private static MBodyFlowStats stats(OfmFlowMod m) {
        return new MBodyFlowStats(m.getTableId(), m.getPriority(), m.getCookie(), m.getIdleTimeout(), m.getHardTimeout(),
                m.getMatch(), m.getInstructions());
    }

    @Test
    public void sameBuildGivesEqualParts() {
        OfmFlowMod a = flowMod(53, "aa:bb:cc:00:11:22");
        OfmFlowMod b = flowMod(53, "AA:BB:CC:00:11:22");
        assertEquals(new HashSet<>(a.getMatch().getMatchFields()), new HashSet<>(b.getMatch().getMatchFields()));
        assertEquals(a.getMatch(), b.getMatch());
        assertEquals(a.getMatch().hashCode(), b.getMatch().hashCode());
        assertEquals(new HashSet<>(a.getInstructions()), new HashSet<>(b.getInstructions()));
        assertEquals(a.getTableId(), b.getTableId());
        assertEquals(stats(a), stats(b));
        assertEquals(new HashSet<>(Arrays.asList(stats(a))), new HashSet<>(Arrays.asList(stats(b))));
    }

    @Test
    public void differentFieldGivesDifferentParts() {
        OfmFlowMod a = flowMod(53, "aa:bb:cc:00:11:22");
        OfmFlowMod port = flowMod(54, "aa:bb:cc:00:11:22");
        OfmFlowMod mac = flowMod(53, "aa:bb:cc:00:11:23");
        assertNotEquals(new HashSet<>(a.getMatch().getMatchFields()), new HashSet<>(port.getMatch().getMatchFields()));
        assertNotEquals(a.getMatch(), port.getMatch());
        assertEquals(a.getInstructions(), port.getInstructions());
        assertNotEquals(new HashSet<>(a.getInstructions()), new HashSet<>(mac.getInstructions()));
        assertNotEquals(stats(a), stats(port));
        assertNotEquals(stats(a), stats(mac));
    }

    @Test
    public void readBackConvertsLikeTheProgram() {
        OfmFlowMod m = flowMod(53, "aa:bb:cc:00:11:22");
        assertEquals(0x1234000000000005L, m.getCookie());
        Instruction first = m.getInstructions().get(0);
        assertEquals(InstructionType.APPLY_ACTIONS, first.getInstructionType());
        InstrApplyActions apply = (InstrApplyActions) first;
        assertEquals(BigPortNumber.bpn(7), ((ActOutput) apply.getActionList().get(0)).getPort());
        MatchField setField = ((ActSetField) apply.getActionList().get(1)).getField();
        assertEquals(OxmBasicFieldType.ETH_DST, setField.getFieldType());
        assertEquals(MacAddress.mac("aa:bb:cc:00:11:22"), ((MfbEthDst) setField).getMacAddress());
        assertTrue(new HashSet<>(m.getMatch().getMatchFields())
                .contains(FieldFactory.createBasicField(PV, OxmBasicFieldType.UDP_DST, PortNumber.valueOf(53))));
    }
}
