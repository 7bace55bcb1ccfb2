package n38i.exe;

import java.util.TimerTask;

// Vacia la cache de dominios y programa el siguiente refresco
public class N38GestorDominiosTimerTask extends TimerTask {

	private N38GestorDominios gestorDominios;

	public N38GestorDominiosTimerTask(N38GestorDominios gestorDominios) {
		this.gestorDominios = gestorDominios;
	}

	public void run() {
		gestorDominios.refrescaCache();
		gestorDominios.iniciarTimeOut(Long.parseLong(N38Constantes.n38tiempoRefrescoCacheDominios));
	}
}
