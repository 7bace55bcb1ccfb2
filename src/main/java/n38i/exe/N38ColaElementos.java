/*
 * FIFO queue over a Vector. encolarElemento appends, desencolarPrimero removes index 0, and both
 * are synchronized and refresh the public size field; the peek and indexed accessors are not
 * synchronized.
 */
package n38i.exe;

import java.util.Vector;

// Cola FIFO: se encola al final y se desencola el primero
public class N38ColaElementos {

	public int size = 0;

	private Vector elementos;

	public N38ColaElementos(int capacidad) {
		elementos = new Vector(capacidad);
	}

	public synchronized void encolarElemento(Object elemento) {
		elementos.addElement(elemento);
		size = elementos.size();
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException when the queue is empty.
	 */
	public synchronized Object desencolarPrimero() {
		Object primero = elementos.remove(0);
		size = elementos.size();
		return primero;
	}

	public Object obtenerPrimero() {
		return elementos.firstElement();
	}

	public Object elementAt(int i) {
		return elementos.elementAt(i);
	}

	public void updateElementAt(int i, Object elemento) {
		elementos.setElementAt(elemento, i);
	}
}
