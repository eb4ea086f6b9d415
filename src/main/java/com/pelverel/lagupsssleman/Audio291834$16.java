package com.pelverel.lagupsssleman;

final class StreamCallback
implements StreamMetadataTask.Callback
{
	final Audio291834 owner;
	final AudioItem item;
	
	StreamCallback(Audio291834 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	// Mostrar la informaci&oacute;n de la pista obtenida.
	@Override
	public final void onTrackData(TrackData data)
	{
		owner.showTrackInfo(this.item, data);
	}
	@Override
	public final void onError(String signal, int resultCode)
	{
		// Solo se guarda la se&ntilde;al para los c&oacute;digos -3 y -1.
		if (resultCode != -3 && resultCode != -1)
		{
			return;
		}
		owner.lastBadHtml = signal;
	}
}
