package com.veldelin.simpleness.service;

interface INotificationService {
	void stop();
	void start();
}
