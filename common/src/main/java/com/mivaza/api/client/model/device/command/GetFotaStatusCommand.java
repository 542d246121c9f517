package com.mivaza.api.client.model.device.command;

/**
 * Command with no values beyond the base encrypted flag and description.
 */
public class GetFotaStatusCommand extends SpsBaseCommand {
}
