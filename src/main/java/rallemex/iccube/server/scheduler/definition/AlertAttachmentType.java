package rallemex.iccube.server.scheduler.definition;

/**
 * What an alert's mail attaches: the printed dashboard (PDF) or the data of one of its widgets.
 */
public enum AlertAttachmentType {
	PDF,
	WIDGET
}
