/*
 * Function entry with a list of input definitions and one output definition.
 */
package com.jalnedex.edgehvac.core.metadata;

import java.util.List;

/**
 * 指令元数据
 */
public interface FunctionMetadata extends Metadata {

	List<Metadata> getInputs();

	Metadata getOutput();
}
