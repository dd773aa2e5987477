/*
 * Persists a configurable action as a JPA entity and converts it between JSON, an OpenFlow 1.3
 * flow-add message and an in-software packet test. fromJson fills the fields from a client object,
 * choosing which keys to read by action type, and toJson writes those keys back, so the two must
 * change together. For ADD_FLOW actions, the match fields and the stored flow action list feed two
 * consumers. getOfmFlowMod builds the switch message, while checkPacketMatch, with ipInRange,
 * tests a decoded packet. SEND_MAIL actions use only recipient, subject and content.
 */
package com.beltalio.spear.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.ActionFactory;
import com.hp.of.lib.instr.InstrMutableAction;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.instr.InstructionFactory;
import com.hp.of.lib.instr.InstructionType;
import com.hp.of.lib.match.FieldFactory;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchFactory;
import com.hp.of.lib.match.MutableMatch;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.of.lib.msg.PortState;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.TcpUdpPort;
import com.hp.util.ip.VlanId;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.hp.util.pkt.Tcp;
import com.hp.util.pkt.Udp;
import com.beltalio.spear.flow.factory.SimpleActionFactory;
import com.beltalio.spear.flow.factory.SimpleInstructionFactory;
import com.beltalio.spear.manager.impl.SpearContext;
import com.beltalio.spear.model.enums.ActionType;
import com.beltalio.spear.model.enums.TransportProtocol;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;

import java.io.IOException;
import java.util.Collection;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Entity mapped to the actions table; id, name and description are inherited from Element and set
 * directly by the constructors.
 */
@Entity
@Table(name = "actions")
public class Action extends Element {

	private static final long serialVersionUID = 1L;

	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	private ActionType type;

	/**
	 * Boxed so setEnabled can store null; new objects start enabled, while fromJson sets false
	 * unless the JSON value is exactly 1.
	 */
	private Boolean enabled = true;
	private boolean alwaysActive;
	private String recipient;
	private String subject;
	private String content;

	@ManyToOne
	@JoinColumn
	private SwitchEntity switchEntity;

	private Long portNumber;
	private PortState portState;
	private int tableId;
	private Long priority;
	private String sourceMacMatch;
	private String destinationMacMatch;
	private String sourceIpMatch;
	/**
	 * Dotted IPv4 mask paired with sourceIpMatch; fromJson sets it to null whenever the address is
	 * absent and to a full mask when only the address is given.
	 */
	private String sourceIpMatchMask;
	private String destinationIpMatch;
	private String destinationIpMatchMask;
	private TransportProtocol transportProtocol;
	private Integer sourcePortMatch;
	private Integer destinationPortMatch;
	private Integer vlan;
	private Long cookie;

	/**
	 * The flow action list is kept as JSON array text in a large-object column; getFlowActions
	 * parses it again on every call, so edits to a returned array are lost unless passed back to
	 * setFlowActions.
	 */
	@Lob
	private String flowActions;

	/**
	 * Conditions linked to this action many-to-many; the collection is null until set or loaded,
	 * and addCondition and removeCondition need it present.
	 */
	@ManyToMany
	private Collection<Condition> conditions;

	public Action() {
	}

	/**
	 * Used when the persistent id is already known; conditions and all flow and mail fields stay
	 * unset.
	 */
	public Action(Long id, String name, String description, ActionType type) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.type = type;
	}

	public Action(String name, String description, ActionType type) {
		this.name = name;
		this.description = description;
		this.type = type;
	}

	/**
	 * Reads a JSON object into this action; the node must be an ObjectNode and type must name an
	 * ActionType constant, or the cast or valueOf throws. Fields belonging to the other action
	 * type keep their previous values.
	 */
	public void fromJson(JsonNode node) {
		ObjectNode objectNode = (ObjectNode) node;
		String name = NodeParser.getString(objectNode, "name");
		String description = NodeParser.getString(objectNode, "description");
		ActionType type = ActionType.valueOf(NodeParser.getString(objectNode, "type"));
		Integer enabledValue = NodeParser.getInteger(objectNode, "enabled");
		// Only the integer 1 enables the action; a missing value or any other number disables it.
		Boolean enabled = enabledValue == null ? false : enabledValue == 1;
		Boolean alwaysActive = NodeParser.getBoolean(objectNode, "alwaysactive");

		setName(name);
		setDescription(description);
		setType(type);
		setEnabled(enabled);
		setAlwaysActive(alwaysActive != null ? alwaysActive : false);

		// Each action type has a different JSON structure.
		switch (type) {
		case ADD_FLOW:
			// The switch entity is loaded by the numeric switchID key through
			// SpearContext.getDBS() and kept as a reference.
			setSwitchEntity(
					SpearContext.getDBS().get(SwitchEntity.class, NodeParser.getLong(objectNode, "switchID")));
			setTableId(NodeParser.getInteger(objectNode, "table"));
			setPriority(NodeParser.getLong(objectNode, "priority"));
			setSourceMacMatch(NodeParser.getString(objectNode, "matchSrcMAC"));
			setDestinationMacMatch(NodeParser.getString(objectNode, "matchDstMAC"));
			setSourceIpMatch(NodeParser.getString(objectNode, "matchSrcIP"));
			setDestinationIpMatch(NodeParser.getString(objectNode, "matchDstIP"));

			if (NodeParser.hasValue(objectNode, "matchSrcIP") && !NodeParser.hasValue(objectNode, "matchSrcIPMask"))
				setSourceIpMatchMask("255.255.255.255");
			else if (!NodeParser.hasValue(objectNode, "matchSrcIP"))
				setSourceIpMatchMask(null);
			else
				setSourceIpMatchMask(NodeParser.getString(objectNode, "matchSrcIPMask"));

			// Same rule for the destination address and its mask.
			if (NodeParser.hasValue(objectNode, "matchDstIP") && !NodeParser.hasValue(objectNode, "matchDstIPMask"))
				setDestinationIpMatchMask("255.255.255.255");
			else if (!NodeParser.hasValue(objectNode, "matchDstIP"))
				setDestinationIpMatchMask(null);
			else
				setDestinationIpMatchMask(NodeParser.getString(objectNode, "matchDstIPMask"));

			// transportProtocol must name a TransportProtocol constant, otherwise valueOf throws
			// and the rest of the ADD_FLOW fields are not read.
			TransportProtocol transportProtocol = TransportProtocol
					.valueOf(NodeParser.getString(objectNode, "transportProtocol"));

			setTransportProtocol(transportProtocol);
			setDestinationIpMatch(NodeParser.getString(objectNode, "matchDstIP"));
			setVlan(NodeParser.getInteger(objectNode, "vlan"));

			// Ports are read only for TCP and UDP; for other protocols the port fields keep
			// whatever values they had.
			switch (transportProtocol) {
			case TCP:
			case UDP:
				setSourcePortMatch(NodeParser.getInteger(objectNode, "matchSrcPort"));
				setDestinationPortMatch(NodeParser.getInteger(objectNode, "matchDstPort"));
				break;
			default:
				break;
			}

			// Stored as JSON text; getOfmFlowMod and hasCopyVlanAction later read each entry's
			// type key.
			setFlowActions(NodeParser.getArray(objectNode, "flowActionTypes"));
			break;
		case SEND_MAIL:
			setRecipient(NodeParser.getString(objectNode, "recipient"));
			setSubject(NodeParser.getString(objectNode, "subject"));
			setContent(NodeParser.getString(objectNode, "content"));
			break;
		default:
			break;
		}

	}

	/**
	 * Builds a fresh JSON object with the keys fromJson reads; table is written as a string, and
	 * flow actions come from a new parse of the stored text.
	 */
	public ObjectNode toJson() {

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode objectNode = mapper.createObjectNode();

		NodeBuilder.put(objectNode, "id", getId());
		NodeBuilder.put(objectNode, "name", getName());
		NodeBuilder.put(objectNode, "description", getDescription());
		NodeBuilder.put(objectNode, "type", getType().toString());
		NodeBuilder.put(objectNode, "enabled", isEnabled());
		NodeBuilder.put(objectNode, "alwaysactive", isAlwaysActive());

		switch (type) {

		case ADD_FLOW:
			// ADD_FLOW output requires a switch entity to be set.
			NodeBuilder.put(objectNode, "switchID", getSwitchEntity().getId());
			NodeBuilder.put(objectNode, "table", String.valueOf(getTableId()));
			NodeBuilder.put(objectNode, "priority", getPriority());
			NodeBuilder.put(objectNode, "matchSrcMAC", getSourceMacMatch());
			NodeBuilder.put(objectNode, "matchDstMAC", getDestinationMacMatch());
			NodeBuilder.put(objectNode, "matchSrcIP", getSourceIpMatch());
			NodeBuilder.put(objectNode, "matchDstIP", getDestinationIpMatch());
			NodeBuilder.put(objectNode, "matchSrcIPMask", getSourceIpMatchMask());
			NodeBuilder.put(objectNode, "matchDstIPMask", getDestinationIpMatchMask());

			if (getTransportProtocol() != null) {
				NodeBuilder.put(objectNode, "transportProtocol", getTransportProtocol().toString());
			}

			NodeBuilder.put(objectNode, "vlan", getVlan());

			switch (getTransportProtocol()) {
			case TCP:
			case UDP:
				NodeBuilder.put(objectNode, "matchSrcPort", getSourcePortMatch());
				NodeBuilder.put(objectNode, "matchDstPort", getDestinationPortMatch());
				break;
			default:
				break;
			}

			NodeBuilder.put(objectNode, "flowActionTypes", getFlowActions());
			break;

		case SEND_MAIL:
			NodeBuilder.put(objectNode, "recipient", getRecipient());
			NodeBuilder.put(objectNode, "subject", getSubject());
			NodeBuilder.put(objectNode, "content", getContent());
			break;

		default:
			break;

		}

		return objectNode;
	}

	public ActionType getType() {
		return type;
	}

	public void setType(ActionType type) {
		this.type = type;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public SwitchEntity getSwitchEntity() {
		return switchEntity;
	}

	public void setSwitchEntity(SwitchEntity switchEntity) {
		this.switchEntity = switchEntity;
	}

	public int getTableId() {
		return tableId;
	}

	public void setTableId(int tableId) {
		this.tableId = tableId;
	}

	public Long getPriority() {
		return priority;
	}

	public void setPriority(Long priority) {
		this.priority = priority;
	}

	public Integer getVlan() {
		return vlan;
	}

	public void setVlan(Integer vlan) {
		this.vlan = vlan;
	}

	public String getSourceMacMatch() {
		return sourceMacMatch;
	}

	public void setSourceMacMatch(String sourceMacMatch) {
		this.sourceMacMatch = sourceMacMatch;
	}

	public String getDestinationMacMatch() {
		return destinationMacMatch;
	}

	public void setDestinationMacMatch(String destinationMacMatch) {
		this.destinationMacMatch = destinationMacMatch;
	}

	public String getSourceIpMatch() {
		return sourceIpMatch;
	}

	public void setSourceIpMatch(String sourceIpMatch) {
		this.sourceIpMatch = sourceIpMatch;
	}

	public String getDestinationIpMatch() {
		return destinationIpMatch;
	}

	public void setDestinationIpMatch(String destinationIpMatch) {
		this.destinationIpMatch = destinationIpMatch;
	}

	public TransportProtocol getTransportProtocol() {
		return transportProtocol;
	}

	public void setTransportProtocol(TransportProtocol transportProtocol) {
		this.transportProtocol = transportProtocol;
	}

	public Integer getSourcePortMatch() {
		return sourcePortMatch;
	}

	public void setSourcePortMatch(Integer sourcePortMatch) {
		this.sourcePortMatch = sourcePortMatch;
	}

	public Integer getDestinationPortMatch() {
		return destinationPortMatch;
	}

	public void setDestinationPortMatch(Integer destinationPortMatch) {
		this.destinationPortMatch = destinationPortMatch;
	}

	public Collection<Condition> getConditions() {
		return conditions;
	}

	public void setConditions(Collection<Condition> conditions) {
		this.conditions = conditions;
	}

	/**
	 * Requires conditions to be non-null; the constructors leave it unset.
	 */
	public void addCondition(Condition condition) {
		conditions.add(condition);
	}

	public void removeCondition(Condition condition) {
		conditions.remove(condition);
	}

	public Long getCookie() {
		return cookie;
	}

	public void setCookie(Long cookie) {
		this.cookie = cookie;
	}

	public Boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Boolean isAlwaysActive() {
		return alwaysActive;
	}

	public void setAlwaysActive(Boolean alwaysActive) {
		this.alwaysActive = alwaysActive;
	}

	public String getSourceIpMatchMask() {
		return sourceIpMatchMask;
	}

	public void setSourceIpMatchMask(String sourceIpMatchMask) {
		this.sourceIpMatchMask = sourceIpMatchMask;
	}

	public String getDestinationIpMatchMask() {
		return destinationIpMatchMask;
	}

	public void setDestinationIpMatchMask(String destinationIpMatchMask) {
		this.destinationIpMatchMask = destinationIpMatchMask;
	}

	public Long getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(Long portNumber) {
		this.portNumber = portNumber;
	}

	public PortState getPortState() {
		return portState;
	}

	public void setPortState(PortState portState) {
		this.portState = portState;
	}

	/**
	 * Parses the stored JSON text into a new ArrayNode each call; a parse failure prints the stack
	 * trace and returns null.
	 */
	public ArrayNode getFlowActions() {

		ObjectMapper mapper = new ObjectMapper();
		try {
			return (ArrayNode) mapper.readTree(flowActions);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Stores the array's JSON text, so the argument must not be null.
	 */
	public void setFlowActions(ArrayNode flowActions) {
		this.flowActions = flowActions.toString();
	}

	/**
	 * Builds an OpenFlow 1.3 FLOW_MOD ADD message from the match fields and the stored flow action
	 * list. Match fields are added only for non-null values. Immediate actions are gathered into
	 * one APPLY_ACTIONS instruction, while GOTO_TABLE entries become separate instructions.
	 * transportProtocol must be set, since it is compared directly.
	 */
	public OfmMutableFlowMod getOfmFlowMod() {

		final ProtocolVersion pv = ProtocolVersion.V_1_3;

		MutableMatch match = MatchFactory.createMatch(pv);

		// Matching on IP addresses or transport protocols requires the IPv4
		// EthernetType as a prerequisite in the match.
		if ((getSourceIpMatch() != null) || (getDestinationIpMatch() != null) || transportProtocol.equals(TransportProtocol.UDP) ||
					transportProtocol.equals(TransportProtocol.TCP)) {
			match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
		}

		// The fields used for building the MutableFlowMod for an Action are taken from
		// the Action that defined it.
		if (getSourceMacMatch() != null) {
			MacAddress src = MacAddress.valueOf(getSourceMacMatch());
			match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.ETH_SRC, src));
		}

		if (getDestinationMacMatch() != null) {
			MacAddress dst = MacAddress.valueOf(getDestinationMacMatch());
			match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.ETH_DST, dst));
		}

		// The mask comes from sourceIpMatchMask, which fromJson fills whenever the address is set.
		if (getSourceIpMatch() != null) {
			IpAddress src = IpAddress.valueOf(getSourceIpMatch());
			IpAddress srcMask = IpAddress.valueOf(getSourceIpMatchMask());
			match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.IPV4_SRC, src, srcMask));
		}

		if (getDestinationIpMatch() != null) {
			IpAddress dst = IpAddress.valueOf(getDestinationIpMatch());
			IpAddress dstMask = IpAddress.valueOf(getDestinationIpMatchMask());
			match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.IPV4_DST, dst, dstMask));
		}

		// IP_PROTO is a prerequisite for the port fields, so it is added before them; each port is
		// optional within the protocol.
		if (transportProtocol.equals(TransportProtocol.UDP)) {
			match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.IP_PROTO, IpProtocol.UDP));

			if (getSourcePortMatch() != null)
				match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.UDP_SRC,
						PortNumber.valueOf(getSourcePortMatch())));

			if (getDestinationPortMatch() != null)
				match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.UDP_DST,
						PortNumber.valueOf(getDestinationPortMatch())));

		}

		else if (transportProtocol.equals(TransportProtocol.TCP)) {
			match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.IP_PROTO, IpProtocol.TCP));

			if (getSourcePortMatch() != null)
				match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.TCP_SRC,
						PortNumber.valueOf(getSourcePortMatch())));

			if (getDestinationPortMatch() != null)
				match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.TCP_DST,
						PortNumber.valueOf(getDestinationPortMatch())));
		}

		if (getVlan() != null)
			match.addField(FieldFactory.createBasicField(pv, OxmBasicFieldType.VLAN_VID, VlanId.vlan(getVlan())));

		OfmMutableFlowMod omfm = (OfmMutableFlowMod) MessageFactory.create(pv, MessageType.FLOW_MOD,
				FlowModCommand.ADD);

		InstrMutableAction instruction = InstructionFactory.createMutableInstruction(pv,
				InstructionType.APPLY_ACTIONS);

		Match immMatch = match.toImmutable();

		// Zero hard and idle timeouts mean the flow does not expire by itself under OpenFlow; the
		// cookie defaults to 0 and is replaced below when one is stored. priority is narrowed from
		// Long to int.
		omfm.tableId(TableId.valueOf(getTableId())).priority(getPriority().intValue()).cookie(0L).hardTimeout(0)
				.idleTimeout(0).match(immMatch);

		if (getCookie() != null)
			omfm.cookie(getCookie());

		// Tracks whether the last action added was a controller copy, so consecutive
		// COPY_PACKET_TO_VLAN entries yield one controller output. For COPY, COPY, FORWARD, COPY
		// the actions become controller output, output, controller output; GOTO_TABLE does not
		// reset the flag.
		boolean lastCopyVlan = false;

		for (JsonNode jsonNode : getFlowActions()) {

			ObjectNode flowActionNode = (ObjectNode) jsonNode;

			switch (NodeParser.getString(flowActionNode, "type")) {

			// The goto instruction goes straight onto the message, so it precedes the
			// APPLY_ACTIONS instruction added after the loop.
			case "GOTO_TABLE":
				TableId tableId = TableId.valueOf(NodeParser.getInteger(flowActionNode, "gotoTable"));
				omfm.addInstruction(SimpleInstructionFactory.gotoTable(tableId));
				break;

			case "FORWARD":
				Long port = NodeParser.getLong(flowActionNode, "outputPortNumber");
				instruction.addAction(ActionFactory.createAction(pv, com.hp.of.lib.instr.ActionType.OUTPUT,
						BigPortNumber.valueOf(port)));
				lastCopyVlan = false;
				break;

			case "SET_DEST_MAC":
				MacAddress mac = MacAddress.valueOf(NodeParser.getString(flowActionNode, "setDestMAC"));

				instruction.addAction(ActionFactory.createAction(pv, com.hp.of.lib.instr.ActionType.SET_FIELD,
						FieldFactory.createBasicField(pv, OxmBasicFieldType.ETH_DST, mac)));
				lastCopyVlan = false;
				break;

			case "COPY_PACKET_TO_VLAN":
				if (!lastCopyVlan) {
					instruction.addAction(SimpleActionFactory.controllerOutput());
					lastCopyVlan = true;
				}
				break;

			// Entries with any other type are skipped without error.
			default:
				break;
			}

		}

		Instruction immInst = instruction.toImmutable();

		// Added even when no actions were collected, which gives an empty APPLY_ACTIONS
		// instruction.
		omfm.addInstruction(immInst);

		MessageFactory.assignXid(omfm);

		return omfm;

	}

	/**
	 * True when any stored entry has type COPY_PACKET_TO_VLAN, wherever it sits in the list; every
	 * entry scanned must carry a type key.
	 */
	public boolean hasCopyVlanAction() {

		for (JsonNode jsonNode : getFlowActions()) {
			ObjectNode flowActionNode = (ObjectNode) jsonNode;
			if (NodeParser.getString(flowActionNode, "type").equals("COPY_PACKET_TO_VLAN"))
				return true;
		}
		return false;
	}

	// Returns true only if the Packet given as a parameter matches all the fields
	// in the Action that called the method (if the field in the Action is not null)

	public Boolean checkPacketMatch(Packet packet) {

		// Same condition as the ETH_TYPE prerequisite in getOfmFlowMod: any IP or transport
		// criterion requires an IP layer. Only IP addresses and TCP/UDP ports are tested here, not
		// MAC, VLAN or table fields. An action with none of these criteria matches every packet.
		if ((getSourceIpMatch() != null) || (getDestinationIpMatch() != null) || transportProtocol.equals(TransportProtocol.UDP) ||
				transportProtocol.equals(TransportProtocol.TCP)) {

			if (!packet.has(ProtocolId.IP))
				return false;

			Ip packetIp = packet.get(ProtocolId.IP);

			if (getSourceIpMatch() != null) {
				IpAddress src = IpAddress.valueOf(getSourceIpMatch());
				IpAddress srcMask = IpAddress.valueOf(getSourceIpMatchMask());
				if (!ipInRange(packetIp.srcAddr(), src, srcMask))
					return false;
			}

			if (getDestinationIpMatch() != null) {
				IpAddress dst = IpAddress.valueOf(getDestinationIpMatch());
				IpAddress dstMask = IpAddress.valueOf(getDestinationIpMatchMask());
				if (!ipInRange(packetIp.dstAddr(), dst, dstMask))
					return false;
			}

			if (transportProtocol.equals(TransportProtocol.UDP)) {

				if (!packet.has(ProtocolId.UDP))
					return false;

				Udp packetUdp = packet.get(ProtocolId.UDP);

				// A null stored port matches any port; otherwise the packet port must equal the
				// UDP port built from the stored number.
				if (getSourcePortMatch() != null)
					if (!packetUdp.srcPort().equals(TcpUdpPort.udpPort(getSourcePortMatch())))
						return false;

				if (getDestinationPortMatch() != null)
					if (!packetUdp.dstPort().equals(TcpUdpPort.udpPort(getDestinationPortMatch())))
						return false;

			}

			else if (transportProtocol.equals(TransportProtocol.TCP)) {

				if (!packet.has(ProtocolId.TCP))
					return false;

				Tcp packetTcp = packet.get(ProtocolId.TCP);

				if (getSourcePortMatch() != null)
					if (!packetTcp.srcPort().equals(TcpUdpPort.tcpPort(getSourcePortMatch())))
						return false;

				if (getDestinationPortMatch() != null)
					if (!packetTcp.dstPort().equals(TcpUdpPort.tcpPort(getDestinationPortMatch())))
						return false;

			}

		}

		return true;

	}

	private Boolean ipInRange(IpAddress ip, IpAddress base, IpAddress mask) {

		boolean result;

		byte[] ipBytes = ip.toByteArray();
		byte[] baseBytes = base.toByteArray();
		byte[] maskBytes = mask.toByteArray();

		for (int i = 0; i < 4; i++) {

			// Both sides are masked with the same byte, so Java's sign extension of bytes affects
			// them alike and only the masked bits decide equality.
			result = (ipBytes[i] & maskBytes[i]) == (baseBytes[i] & maskBytes[i]);

			if (result == false)
				return false;

		}

		return true;

	}

}
