package io.lettuce.core.cluster;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;

@Weaving
class ClusterCommand<K, V, T> {

	// Set by ClusterDistributionChannelWriter.doWrite/getCommandToSend, read by writeCommand.
	public TraceContext _ctx_;
}
