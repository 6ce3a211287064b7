package com.soldelio.guanelfi

/**
 * Interfaz para vistas de juego que soportan operaciones de ciclo de vida
 */
interface PauseableGameView {
    fun pauseGame()
    fun resumeGame()
    fun resetGame()
    /**
     * Views that hold more than a pause-able loop must override this to free it.
     */
    fun dispose() {
        // Implementación por defecto: pausar el juego
        pauseGame()
    }
}
