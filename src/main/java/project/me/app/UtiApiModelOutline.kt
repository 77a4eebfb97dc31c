package project.me.app
